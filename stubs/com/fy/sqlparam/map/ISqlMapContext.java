package com.fy.sqlparam.map;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 */
public interface ISqlMapContext {
	ISqlMapResult generateMapResult(String sql);
}
