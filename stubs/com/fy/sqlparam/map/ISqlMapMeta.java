package com.fy.sqlparam.map;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * A named column expression, e.g. userId = "u.id", with the names of the join parts it needs.
 */
public interface ISqlMapMeta {
	String getName();

	String getText();

	String[] getPartNames();
}
