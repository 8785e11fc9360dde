import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.evvavo.html.dust.NoiseFilter;
import com.evvavo.html.dust.NoiseFilterImpl;
import com.evvavo.html.dust.NoisedConfig;

/**
 * Reads lines "namespace<TAB>key<TAB>key..." from standard input and prints the keys that the
 * filter reports as noise for each line. The store directory is the only argument.
 */
public class NoiseFilterExample {

	public static void main(String[] args) throws Exception {
		NoisedConfig config = new NoisedConfig();
		config.setStoreBase(args[0]);

		NoiseFilter filter = new NoiseFilterImpl(config);
		filter.init();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.split("\t");
			System.out.println(filter.findNoise(parts[0], Arrays.asList(parts).subList(1, parts.length)));
		}

		System.out.println("hit rate: " + filter.getStat().getCacheHitRate());
		filter.close();
	}
}
