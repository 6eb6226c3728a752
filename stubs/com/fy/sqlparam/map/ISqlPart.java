package com.fy.sqlparam.map;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * A named join part, e.g. roles = "JOIN role r ON r.user_id = u.id".
 */
public interface ISqlPart {
	String getName();

	String getText();
}
