package com.fy.sqlparam.map;

import java.util.List;

import com.fy.sqlparam.impl.SqlParameter.Query;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 */
public interface ISqlMapper {
	/**
	 * Fills the placeholders of sql from the context and the conditions.
	 */
	ISqlMapResult map(ISqlParameterContext context, List<Query> conditions, String sql);
}
