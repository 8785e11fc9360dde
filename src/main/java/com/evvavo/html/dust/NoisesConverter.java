/*
 * Maps a Noises collection to and from its NoisesProtos message for the base converter. Writing
 * keeps only the namespace and each entry's key, access count, last access and noise flag. Reading
 * rebuilds the entries and takes the size limit, alive time and minimum access count from the
 * NoisedConfig given at construction, so those settings come from the config and not from the
 * stored bytes.
 */
package com.evvavo.html.dust;

import com.evvavo.pqueue.ProtoBufConverter;

import java.util.ArrayList;
import java.util.List;

public class NoisesConverter
        extends ProtoBufConverter<Noises, NoisesProtos.Noises> {
    /**
     * Supplies the size limit, alive time and minimum access count that are applied when parsing.
     */
    private NoisedConfig cfg;

    public NoisesConverter(NoisedConfig config) {
        super(NoisesProtos.Noises.getDefaultInstance());
        this.cfg = config;
    }

    @Override
    public NoisesProtos.Noises buildProtoBuf(Noises entity) {
        NoisesProtos.Noises.Builder builder = NoisesProtos.Noises.newBuilder();
        builder.setNs(entity.getNs());
        List<NoisesProtos.Noises.NoiseEntry> entries = new ArrayList<>();
        for (NoiseEntry ne : entity.getNoiseEntries()) {
            NoisesProtos.Noises.NoiseEntry.Builder entryBuilder = NoisesProtos.Noises.NoiseEntry.newBuilder();
            entryBuilder.setKey(ne.getKey());
            entryBuilder.setAccessedCount(ne.getAccessedCount());
            entryBuilder.setLastAccess(ne.getLastAccess());
            entryBuilder.setNoise(ne.isNoise());
            entries.add(entryBuilder.build());
        }
        builder.addAllEntries(entries);
        return builder.build();
    }

    @Override
    public Noises parseFromProtoBuf(NoisesProtos.Noises protoBuf) {
        Noises noises = new Noises();
        // The parsed collection's create time is the moment of parsing, not a stored value.
        noises.setCreateTime(System.currentTimeMillis());
        noises.setMaxElementSize(cfg.getMaxNoisePerNs());
        noises.setNewNoiseMaxAliveTime(cfg.getNewNoiseMaxAliveTime());
        noises.setMinAccessCountBeforeToNoise(cfg.getMinAccessCountBeforeNoise());
        noises.setNs(protoBuf.getNs());
        for (NoisesProtos.Noises.NoiseEntry p : protoBuf.getEntriesList()) {
            NoiseEntry ne = new NoiseEntry();
            ne.setKey(p.getKey());
            ne.setNoise(p.getNoise());
            ne.setAccessedCount(p.getAccessedCount());
            ne.setLastAccess(p.getLastAccess());
            // Each entry also needs the alive time, because the message does not carry it.
            ne.setNewNoiseMaxAliveTime(cfg.getNewNoiseMaxAliveTime());
            noises.addEntry(ne);
        }
        return noises;
    }
}
