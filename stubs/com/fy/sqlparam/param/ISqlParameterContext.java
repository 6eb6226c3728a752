package com.fy.sqlparam.param;

import java.util.List;

import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlPart;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * What SQL is formatted against: the {KEY} entries, the named join parts and the named map metas.
 */
public interface ISqlParameterContext {
	void addDefaultMapMeta(ISqlMapMeta mapMeta);

	ISqlMapMeta getDefaultMapMetaByName(String name);

	void addDefaultSqlPart(ISqlPart sqlPart);

	List<ISqlPart> getDefaultSqlParts();

	void addDefaultMapEntry(ISqlMapEntry mapEntry);

	List<ISqlMapEntry> getDefaultMapEntries();
}
