package com.fy.sqlparam.map.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Part of a small stand-in for the maker's separate SQL-formatting library (not served by any
 * registry): only what BaseDaoImpl calls and what a DAO needs to declare its map metas.
 * Declares, on a DAO class, the text of {BASE_TABLES}, the named join parts and the named map
 * metas, e.g.
 * <pre>
 * &#64;MapMetaConfig(baseTables = "FROM user u",
 *     parts = &#64;MapMetaConfig.Part(name = "roles", text = "JOIN role r ON r.user_id = u.id"),
 *     metas = &#64;MapMetaConfig.Meta(name = "roleName", text = "r.name", parts = "roles"))
 * </pre>
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MapMetaConfig {
	String baseTables();

	Part[] parts() default {};

	Meta[] metas() default {};

	@interface Part {
		String name();

		String text();
	}

	@interface Meta {
		String name();

		String text();

		String[] parts() default {};
	}

	/**
	 * Registers what the context's class declares with MapMetaConfig; a class without it
	 * registers nothing.
	 */
	final class MapMetaAnnoInitializor {
		public static void initFor(ISqlParameterContext context) {
			MapMetaConfig config = context.getClass().getAnnotation(MapMetaConfig.class);
			if (config == null) {
				return;
			}
			context.addDefaultMapEntry(new MapItem("BASE_TABLES", config.baseTables()));
			for (Part part : config.parts()) {
				context.addDefaultSqlPart(new MapItem(part.name(), part.text()));
			}
			for (Meta meta : config.metas()) {
				context.addDefaultMapMeta(new MapItem(meta.name(), meta.text(), meta.parts()));
			}
		}

		private static final class MapItem implements ISqlMapEntry, ISqlPart, ISqlMapMeta {
			private final String name;
			private final String text;
			private final String[] partNames;

			private MapItem(String name, String text, String... partNames) {
				this.name = name;
				this.text = text;
				this.partNames = partNames;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getText() {
				return text;
			}

			@Override
			public String[] getPartNames() {
				return partNames;
			}
		}

		private MapMetaAnnoInitializor() {
		}
	}
}
