/*
 * Persists each namespace's Noises as one record in a Berkeley DB Java Edition database named
 * "noise". Each record is keyed by the UTF-8 bytes of the namespace and encoded through
 * NoisesConverter. init must succeed before get, update or flush, and it throws a RuntimeException
 * when the base directory does not exist. The database uses deferred writes, so records are
 * written to disk by flush or close rather than by each put.
 */
package com.evvavo.html.dust;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoiseStore {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private String storeBase;
	private NoisesConverter converter;
	private Environment env = null;
	private Database database = null;
	private NoisedConfig config;

	public NoiseStore(NoisedConfig config) {
		this.config = config;
		this.storeBase = config.getStoreBase();
		this.converter = new NoisesConverter(this.config);
	}

	public void init() {

		File base = new File(storeBase);
		if (!base.exists() || !base.isDirectory()) {
			logger.error("storeBase:{} is not a dir.", storeBase);
			throw new RuntimeException("storeBase:" + storeBase + " is not a dir.");
		}

		try {
			EnvironmentConfig envConfig = new EnvironmentConfig();
			envConfig.setAllowCreate(true);
			envConfig.setCacheSize(config.getBdbCacheSize());
			env = new Environment(base, envConfig);
			DatabaseConfig dbConfig = new DatabaseConfig();
			dbConfig.setAllowCreate(true);
			dbConfig.setDeferredWrite(true);
			database = env.openDatabase(null, "noise", dbConfig);
		} catch (DatabaseException dbe) {
			logger.error("init db error.", dbe);
			throw new RuntimeException(dbe);
		}

	}

	/**
	 * Returns null both when no record exists and when reading or parsing fails. In either case
	 * the filter builds a fresh namespace.
	 */
	public Noises get(String key) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8"));
			DatabaseEntry theData = new DatabaseEntry();
			OperationStatus status = database.get(null, theKey, theData, LockMode.DEFAULT);
			if (status == OperationStatus.SUCCESS) {
				return converter.parse(theData.getData());
			} else {
				logger.warn("get key:{} status:{}", key, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("get key:{} error.", key, e);
		}
		return null;
	}

	/**
	 * Returns true once put returns without throwing. On false, NoiseFilterImpl keeps the
	 * namespace in RAM.
	 */
	public boolean update(String key, Noises noises) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8"));
			DatabaseEntry theData = new DatabaseEntry(converter.toBytes(noises));
			database.put(null, theKey, theData);
			return true;
		} catch (Exception e) {
			// Errors are logged and the caller is told that the write failed.
			logger.error("update for key:{} error.", key, e);
		}
		return false;
	}

	public void flush() {
		try {
			database.sync();
		} catch (DatabaseException e) {
			logger.error("flush error.", e);
		}
		logger.info("flush bdb");
	}

	/**
	 * The database is closed before its environment. After close, init can open both again, as the
	 * store test does.
	 */
	public void close() {
		try {
			// Close the database
			if (database != null) {
				database.close();
			}
			// Close the environment
			if (env != null) {
				env.close();
			}
		} catch (DatabaseException dbe) {
			logger.error("close error.", dbe);
		}
	}
}
