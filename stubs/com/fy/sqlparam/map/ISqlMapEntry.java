package com.fy.sqlparam.map;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * The text that stands for {NAME} in a SQL statement, e.g. BASE_TABLES = "FROM user u".
 */
public interface ISqlMapEntry {
	String getName();

	String getText();
}
