package com.fy.sqlparam.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 */
public class SqlParameter implements ISqlParameter {
	private final List<Query> queries = new LinkedList<Query>();

	@Override
	public ISqlParameter query(Query query) {
		queries.add(query);
		return this;
	}

	@Override
	public ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper) {
		return new SqlMapContext(context, mapper, queries);
	}

	/**
	 * A condition on a map meta: Query.to("userId").in(ids) is "&lt;userId's column&gt; IN (?,?,...)".
	 */
	public static class Query {
		final String metaName;
		Collection<?> values;

		private Query(String metaName) {
			this.metaName = metaName;
		}

		public static Query to(String metaName) {
			return new Query(metaName);
		}

		public Query in(Collection<?> values) {
			this.values = values;
			return this;
		}
	}
}
