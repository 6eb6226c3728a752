package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fy.sqlparam.impl.SqlParameter.Query;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * {#:meta} becomes nothing but brings the meta's join parts; {EXTRA_TABLES} the join parts the
 * used metas need, each once; {CONDITIONS} the conditions joined by AND; {KEY} a map entry's text;
 * {ORDER_BY} and {LIMIT} nothing.
 */
public class SqlMapper implements ISqlMapper {
	private static final Pattern META_PATTERN = Pattern.compile("\\{#:([^}]*)\\}");

	@Override
	public ISqlMapResult map(ISqlParameterContext context, List<Query> conditions, String sql) {
		Set<String> partNames = new LinkedHashSet<String>();
		StringBuffer mapped = new StringBuffer();
		Matcher matcher = META_PATTERN.matcher(sql);
		while (matcher.find()) {
			partNames.addAll(Arrays.asList(getMapMeta(context, matcher.group(1)).getPartNames()));
			matcher.appendReplacement(mapped, "");
		}
		matcher.appendTail(mapped);

		List<String> conditionSqls = new ArrayList<String>();
		final List<Object> args = new ArrayList<Object>();
		for (Query condition : conditions) {
			ISqlMapMeta mapMeta = getMapMeta(context, condition.metaName);
			partNames.addAll(Arrays.asList(mapMeta.getPartNames()));
			conditionSqls.add(mapMeta.getText() + " IN (" + String.join(",", Collections.nCopies(condition.values.size(), "?")) + ")");
			args.addAll(condition.values);
		}

		StringBuilder joins = new StringBuilder();
		for (String partName : partNames) {
			joins.append(' ').append(getSqlPart(context, partName).getText());
		}

		String result = mapped.toString();
		for (ISqlMapEntry mapEntry : context.getDefaultMapEntries()) {
			result = result.replace("{" + mapEntry.getName() + "}", mapEntry.getText());
		}
		final String sqlResult = result.replace("{EXTRA_TABLES}", joins)
				.replace("{CONDITIONS}", conditionSqls.isEmpty() ? "1 = 1" : String.join(" AND ", conditionSqls))
				.replace("{ORDER_BY}", "").replace("{LIMIT}", "");
		return new ISqlMapResult() {
			@Override
			public String getSql() {
				return sqlResult;
			}

			@Override
			public Object[] getArgObjs() {
				return args.toArray();
			}
		};
	}

	private static ISqlMapMeta getMapMeta(ISqlParameterContext context, String name) {
		ISqlMapMeta mapMeta = context.getDefaultMapMetaByName(name);
		if (mapMeta == null) {
			throw new IllegalArgumentException("Unknown map meta: " + name);
		}
		return mapMeta;
	}

	private static ISqlPart getSqlPart(ISqlParameterContext context, String name) {
		for (ISqlPart sqlPart : context.getDefaultSqlParts()) {
			if (sqlPart.getName().equals(name)) {
				return sqlPart;
			}
		}
		throw new IllegalArgumentException("Unknown SQL part: " + name);
	}
}
