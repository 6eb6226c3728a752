package com.fy.sqlparam.impl;

import java.util.Collections;
import java.util.List;

import com.fy.sqlparam.impl.SqlParameter.Query;
import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 */
public class SqlMapContext implements ISqlMapContext {
	private final ISqlParameterContext context;
	private final ISqlMapper mapper;
	private final List<Query> conditions;

	public SqlMapContext(ISqlParameterContext context, ISqlMapper mapper) {
		this(context, mapper, Collections.<Query>emptyList());
	}

	SqlMapContext(ISqlParameterContext context, ISqlMapper mapper, List<Query> conditions) {
		this.context = context;
		this.mapper = mapper;
		this.conditions = conditions;
	}

	@Override
	public ISqlMapResult generateMapResult(String sql) {
		return mapper.map(context, conditions, sql);
	}
}
