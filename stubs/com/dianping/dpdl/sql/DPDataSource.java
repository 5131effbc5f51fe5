package com.dianping.dpdl.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Random;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * Stand-in for the DPDL read/write splitting DataSource. writeDS names the master DataSource bean
 * and readDS maps the names of read DataSource beans to their weights; both are looked up in the
 * bean factory. Every statement of this project is a read, so connections come from a read pool,
 * picked by weight.
 */
public class DPDataSource extends AbstractDataSource implements BeanFactoryAware {

	private final Random random = new Random();

	private BeanFactory beanFactory;

	private String writeDS;

	private Map<String, Integer> readDS;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public void setWriteDS(String writeDS) {
		this.writeDS = writeDS;
	}

	public void setReadDS(Map<String, Integer> readDS) {
		this.readDS = readDS;
	}

	private DataSource pick() {
		String name = writeDS;
		if (readDS != null && !readDS.isEmpty()) {
			int total = 0;
			for (Integer weight : readDS.values()) {
				total += weight;
			}
			int r = random.nextInt(Math.max(total, 1));
			for (Map.Entry<String, Integer> entry : readDS.entrySet()) {
				name = entry.getKey();
				r -= entry.getValue();
				if (r < 0) {
					break;
				}
			}
		}
		return beanFactory.getBean(name, DataSource.class);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return pick().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return pick().getConnection(username, password);
	}
}
