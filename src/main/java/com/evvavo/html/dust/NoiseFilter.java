package com.evvavo.html.dust;

import java.util.Collection;
import java.util.List;

/**
 * noise过滤，过滤对象为高频无意义key，即噪音字符串。
 * 
 *
 */
public interface NoiseFilter {

	/**
	 * NoiseFilterImpl opens its store and starts its background threads here, so it must run
	 * before findNoise.
	 */
	void init();
	
	/**
	 * 关闭filter，释放资源.
	 */
	void close();
	
	/**
	 * NoiseFilterImpl passes statistic = true.
	 */
	List<String> findNoise(String namespace, Collection<String> list);
	/**
	 * 在给定的字符串集合(list)中，找出可能为noise的字符串.
	 * @param namespace 命名空间，不同的命名空间的字符串不会相互影响
	 * @param list 需判断的字符串集合
	 * @param statistic 是否对列表中的字符串进行统计，如果为true,则这次调用会影响列表中字符串未来被鉴别成为noise的概率。如果为false，则是一次干净的查询。
	 * @return 判断为noise的字符串
	 */
	List<String> findNoise(String namespace, Collection<String> list, boolean statistic);
	
	/**
	 *  获取统计信息.
	 */
	NoisedStat getStat();
	
}
