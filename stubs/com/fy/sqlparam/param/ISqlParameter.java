package com.fy.sqlparam.param;

import com.fy.sqlparam.impl.SqlParameter.Query;
import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapper;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * The conditions of one query.
 */
public interface ISqlParameter {
	/**
	 * Adds a condition; conditions are joined by AND.
	 */
	ISqlParameter query(Query query);

	ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper);
}
