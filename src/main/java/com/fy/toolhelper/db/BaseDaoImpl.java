/*
 * Maps entity classes to relational tables and back, for concrete DAOs that extend this class with
 * the entity type as type argument. The constructor reflects over the entity and its @Table
 * superclasses into a DaoContext holding table, column and primary-key metadata, numbered by
 * inheritance level with 0 for the entity itself. Writes build one parameterized INSERT, UPDATE or
 * DELETE per table level and run it through executeDml; when there is more than one table,
 * autocommit is turned off and the caller must call commit or rollBack. Queries rewrite "alias.*"
 * into labeled columns, run through executeSql, and are turned into entities by
 * EntityMappingContext and EntityMappingHandler. extend fills configured fields of loaded entities
 * from one joined query built with other DAOs' metadata.
 */
package com.fy.toolhelper.db;

import com.alibaba.fastjson.JSONObject;
import com.fy.sqlparam.impl.SqlMapContext;
import com.fy.sqlparam.impl.SqlMapper;
import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;
import com.fy.toolhelper.util.FormatUtils;
import com.fy.toolhelper.util.StringUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * 基本的DAO实现<br>
 * <p>
 * 1.JavaBean属性到数据库字段的映射采用字段上的Column或ExtraColumn注解定义的映射信息;
 * 如果实体继承于另一个实体，其继承的实体对象中配置的属性也会映射SQL字段<br>
 * 
 * 2.如果存在配置了@ExtendConfig的公共构造函数，@Extend配置将被初始化，以备实体扩展使用;
 * 未配置@ExtendConfig时无法扩展实体<br>
 * 
 */
public abstract class BaseDaoImpl<T> implements IBaseDao<T>, ISqlParameterContext {
	/**
	 * 继承实体的配置别名占位符
	 */
	protected final static String PH_BASE_TABLES = " {BASE_TABLES} ";

	/**
	 * 动态关联实体的配置别名占位符
	 */
	protected final static String PH_DYNAMIC_JOIN_TABLES = " {EXTRA_TABLES} ";

	/**
	 * 动态条件字段占位符
	 */
	protected final static String PH_CONDITIONS = " {CONDITIONS} ";

	/**
	 * Placeholder text for an ordering clause, padded with spaces like the other placeholders so
	 * it can be concatenated directly into SQL text.
	 */
	protected final static String PH_ORDER_BY = " {ORDER_BY} ";

	/**
	 * Placeholder text for a row-limit clause, in the same space-padded form.
	 */
	protected final static String PH_LIMIT = " {LIMIT} ";

	/**
	 * Resolved in the constructor from the first type argument of the subclass's generic
	 * superclass; used to create instances while mapping and as the lookup key when other DAOs are
	 * passed to extend.
	 */
	private final Class<T> entityClass;

	/**
	 * 与之关联的DAO上下文信息
	 */
	private final IDaoContext<T> daoContext;

	/**
	 * 实体ResultSet映射
	 */
	private final EntityMappingHandler entityMappingHandler;

	/**
	 * 实体结果映射接口实现
	 * 
	 */
	private class EntityMappingHandler implements IEntityMappingHandler<List<T>> {

		/**
		 * 根据数据库结果集映射出实体<br>
		 * 
		 * 映射的目标实体必须配置了Table注解
		 * 
		 */
		@Override
		public List<T> mapping(IEntityMappingContext mappingContext, String tableAlias, Object... args)
				throws Exception {
			// Optional filter passed by setExtendEntities: args[0] is the required value and
			// args[1] the column or field name that must hold it, so callers pass both or nothing.
			String assignedEqualsKey = null;
			Object assignedEqualsValue = null;
			if (args != null && args.length > 0) {
				assignedEqualsValue = args[0];
				assignedEqualsKey = (String) args[1];
			}

			Class<T> entityClass = BaseDaoImpl.this.entityClass;
			IDaoContext<T> daoContext = BaseDaoImpl.this.daoContext;
			ITableInfo targetTableInfo = daoContext.getTableInfo();
			// Index 0 is the entity's own table, the same name generateRecord uses to key the
			// records map.
			String targetTableName = targetTableInfo.getTableAnno()[0].name();

			IColumnInfo assignedEqualKeyColumn = null;
			if (assignedEqualsKey != null) {
				// columnMap holds both column names and field names, so a field name such as an
				// Extend toFieldName also resolves here.
				assignedEqualKeyColumn = daoContext.getColumnInfoByColumnName(assignedEqualsKey);
				if (assignedEqualKeyColumn == null) {
					throw new IllegalArgumentException(
							String.format("指定必须等于指定值的数据库字段(名称为%s)在实体%s不存在", assignedEqualsKey, entityClass.getName()));
				}
			}

			// For example table "user" and alias "u" give the key "user u".
			String wholeTableName = generateWholeTableName(targetTableName, tableAlias);
			List<IEntityRecord> records = mappingContext.getRecords(wholeTableName);
			if (records == null || records.isEmpty()) {
				return Collections.emptyList();
			}

			List<T> results = new ArrayList<T>(records.size());
			for (IEntityRecord record : records) {
				// Rows whose filter column is null or not equal are skipped; equals is type
				// sensitive, so a Long 5 does not match an Integer 5.
				if (assignedEqualKeyColumn != null && assignedEqualsValue != null) {
					Object judgeValue = record.getValue(assignedEqualKeyColumn);
					if (judgeValue == null || !assignedEqualsValue.equals(judgeValue)) {
						continue;
					}
				}

				// The entity class needs an accessible no-argument constructor.
				T entity = entityClass.newInstance();
				setValueByEntityRecord(record, entity);
				results.add(entity);
			}

			return results;
		}

		/**
		 * 根据实体记录设置JavaBean实例属性值
		 * 
		 * @param record
		 *            实体记录
		 * @param entity
		 *            JavaBean实例
		 */
		private void setValueByEntityRecord(IEntityRecord record, T entity) throws Exception {
			// The column list is the key set of the record's value map, so only columns actually
			// read for this row are set.
			IColumnInfo[] columnInfos = record.getColumnInfos();
			if (columnInfos == null || columnInfos.length == 0) {
				throw new IllegalArgumentException("数据库查询结果无效或结果包含的列数量与查询到的列值数量不匹配");
			}

			for (int i = 0; i < columnInfos.length; i++) {
				IColumnInfo columnInfo = columnInfos[i];
				if (columnInfo == null) {
					continue;
				}

				Object value = record.getValue(columnInfo);
				// Null column values are skipped, leaving the property at whatever the no-argument
				// constructor set.
				if (value == null) {
					continue;
				}
				// Values are written through the JavaBean setter; for primary-key join columns the
				// field and setter are those of the parent's key property.
				setValToEntity(columnInfo.getField(), columnInfo.getDescriptor().getWriteMethod(), entity, value);
			}
		}

		/**
		 * 给实体赋值, 值类型与属性类型不符时先进行类型转换
		 * 
		 */
		private void setValToEntity(Field field, Method setMethod, T entity, Object val) throws Exception {
			if (val == null) {
				return;
			}
			Class<?> fieldTypeClass = field.getType();
			// Conversion happens only when the value is not already an instance of the declared
			// field type.
			if (!fieldTypeClass.isInstance(val)) {
				val = transformType(field, val);
			}

			try {
				// Any reflective failure is printed and rethrown as IllegalArgumentException
				// naming the entity, the value and both types; the cause is not attached.
				setMethod.invoke(entity, val);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(
						String.format("实体%s设置字段的值失败, 当前值为%s, 类型为%s, 目标类型为%s", entityClass.getName(), val, val.getClass().getName(), fieldTypeClass.getName()));
			}
		}

		/**
		 * 值类型转换
		 * 
		 * @param field
		 *            目标实体属性
		 * @param val
		 *            值
		 * @return 转换类型后的值
		 */
		@SuppressWarnings("rawtypes")
		private Object transformType(Field field, Object val) throws Exception {
			// Checks run in a fixed order and the first wrapper type the field can hold wins; for
			// a Long field and a BigInteger 7 the value becomes "7" and then Long 7. When no
			// branch matches, null is returned.
			Class<?> fieldTypeClass = field.getType();
			if (fieldTypeClass.isAssignableFrom(Integer.class)) {
				return Integer.valueOf(val.toString());
			}
			if (fieldTypeClass.isAssignableFrom(Long.class)) {
				return Long.valueOf(val.toString());
			}
			if (fieldTypeClass.isAssignableFrom(String.class)) {
				return val.toString();
			}

			if (fieldTypeClass.isAssignableFrom(Boolean.class)) {
				String strVal = val.toString().trim();
				// Integer text is compared with 1: "1" gives true, "0" or "2" give false; other
				// text goes to Boolean.valueOf, which is true only for "true" in any case.
				if (strVal.matches("^\\-?\\d+$")) {
					Integer intVal = Integer.valueOf(strVal);
					return intVal.equals(1);
				}
				return Boolean.valueOf(strVal);
			}

			// 如果是枚举类型, 数字值需要枚举类声明valueOf(Integer)方法
			if (fieldTypeClass.isEnum()) {
				String strVal = val.toString().trim();
				if (strVal.matches("^\\-?\\d+$")) {
					// Numeric text calls a static valueOf(Integer) on the enum, which must be
					// declared or NoSuchMethodException is thrown; other text uses the built-in
					// valueOf(String), which needs the exact constant name.
					return fieldTypeClass.getMethod("valueOf", Integer.class).invoke(null, Integer.valueOf(strVal));
				}
				return fieldTypeClass.getMethod("valueOf", String.class).invoke(null, strVal);
			}

			// json字段映射
			if (fieldTypeClass.isAssignableFrom(List.class)) {
				String strVal = val.toString().trim();
				// For List<String>, List<Long> or List<Integer> the text is split by FormatUtils;
				// other element types, or a raw List, fall through to JSON parsing.
				if (field.getGenericType() instanceof ParameterizedType) {
					Type realType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					if (realType instanceof Class) {
						Class<?> realTypeClass = (Class) realType;
						if (realTypeClass.isAssignableFrom(String.class)) {
							return FormatUtils.arrayStr2List(strVal);
						}
						if (realTypeClass.isAssignableFrom(Long.class)) {
							return FormatUtils.arrayStr2LongList(strVal);
						}
						if (realTypeClass.isAssignableFrom(Integer.class)) {
							return FormatUtils.arrayStr2IntegerList(strVal);
						}
					}
				}

				// Only text wrapped in square brackets is parsed as a fastjson JSON array;
				// anything else gives null.
				if (strVal.matches("^\\[.*\\]$")) {
					return JSONObject.parse(val.toString());
				}
				return null;
			} else if (fieldTypeClass.isAssignableFrom(Map.class)) {
				String strVal = val.toString().trim();
				// Only text wrapped in braces is parsed as a fastjson JSON object; anything else
				// gives null.
				if (strVal.matches("^\\{.*\\}$")) {
					return JSONObject.parse(val.toString());
				}
				return null;
			}

			return null;
		}
	}

	/**
	 * SQL映射器
	 */
	private final ISqlMapper sqlMapper = new SqlMapper();

	/**
	 * 默认缓存的SQL片段列表，使用 <i>addDefaultSqlPart(ISqlPart sqlPart)</i> 方法添加
	 * 
	 */
	private final List<ISqlPart> defaultSqlParts = new LinkedList<ISqlPart>();

	/**
	 * 默认缓存的SQL片段括号映射信息列表，使用
	 * <i>addDefaultMapEntry(ISqlMapEntry mapEntry)</i> 方法添加
	 * 
	 */
	private final List<ISqlMapEntry> defaultMapEntries = new LinkedList<ISqlMapEntry>();

	/**
	 * 默认SQL语句中的字段映射信息
	 * 
	 */
	private final Map<String, ISqlMapMeta> mapMetasMap = new HashMap<String, ISqlMapMeta>();

	/**
	 * Inserts from the root table (last index) down to the entity's own table, so the parent row
	 * and its generated key exist first. For Child extends Parent: Parent is inserted with a null
	 * id skipped, the generated key 42 is written into the entity's id, then the Child insert
	 * reads 42 through its primary-key join column.
	 */
	@Override
	public void save(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("保存的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();

		// Autocommit is turned off and left off, so the caller must commit or roll back.
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}

		for (int i = tableAnnos.length - 1; i >= 0; i--) {
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);

			PrimaryKeyResult pkResult = null;
			StringBuilder insertDml = new StringBuilder("INSERT INTO ").append(tableAnno.name()).append(" (");
			List<Object> values = new LinkedList<>();
			for (IColumnInfo columnInfo : columnInfos) {
				Method readMethod = columnInfo.getDescriptor().getReadMethod();
				Object value = readMethod.invoke(entity);
				// A null @Id is left out so the database can generate it; a set id is inserted as
				// given.
				if (columnInfo.getIdAnno() != null && value == null) {
					continue;
				}

				// Columns mapped only by ExtraColumn are read-only and never inserted.
				if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}
				if (columnInfo.getColumnAnno() != null) {
					insertDml.append("`").append(columnInfo.getColumnAnno().name()).append("`,");
					values.add(value);
					continue;
				}
				if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					insertDml.append("`").append(columnInfo.getPkKeyJoinColumnAnno().name()).append("`,");
					// A primary-key join column reads the parent's key property, so the child row
					// gets the same key value as the parent row.
					values.add(daoContext.getColumnValue(columnInfo, entity));
					continue;
				}
			}
			// Removes the trailing comma after the last column name.
			insertDml.deleteCharAt(insertDml.length() - 1);
			insertDml.append(") VALUES (");
			appendReplaceSymbols(insertDml, values.size());
			insertDml.append(");");

			// Generated keys are requested only for the level that declares the @Id field.
			if (columnInfos.contains(tableInfo.getPrimaryKeyColumnInfo())) {
				pkResult = new PrimaryKeyResult();
			}

			executeDml(connection, insertDml.toString(), pkResult, values.toArray());

			if (pkResult != null) {
				List<String> pkValues = pkResult.getPkValues();
				if (pkValues != null && !pkValues.isEmpty()) {
					IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
					// The key arrives as a String and is converted to the field type, e.g. "42"
					// becomes Long 42 for a Long id.
					entityMappingHandler.setValToEntity(pkColumnInfo.getField(), pkColumnInfo.getDescriptor().getWriteMethod(), entity, pkValues.get(0));
				}
			}
		}
	}

	/**
	 * Deletes from the entity's own table (index 0) up to the root, so child rows go before the
	 * parent rows they reference. Index i of primaryKeyInheritColumnInfos gives the key column of
	 * table i. The returned count is that of the last statement, the root table.
	 */
	@Override
	public long delete(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();

		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}

		long affectCount = 0;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			// For join columns this reads the parent key property, so each level is deleted by the
			// same id unless referencedColumnName points elsewhere.
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("删除的实体%s的主键值不能为null", entity.getClass()));
			}

			// Uses the MySQL "DELETE alias FROM table alias" form with backtick-quoted column
			// names.
			StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ");
			deleteDml.append(tableAnno.name()).append(" _dt");
			deleteDml.append(" WHERE _dt.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			deleteDml.append("` = ?;");
			affectCount = executeDml(connection, deleteDml.toString(), null, pkValue);
		}
		return affectCount;
	}

	/**
	 * Same level order as the single delete, with one IN placeholder per entity; every key of a
	 * level is checked for null before that level's statement runs. The returned count is that of
	 * the last level.
	 */
	@Override
	public long delete(Connection connection, Collection<T> entities) throws Exception {
		assertConnectionValid(connection);
		if (entities == null || entities.isEmpty()) {
			throw new IllegalArgumentException("删除的实体集合不能为null或为空");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();

		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}

		long affectCount = 0;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			Collection<Object> pkValues = daoContext.getColumnValues(pkColumnInfo, entities);
			for (Object pkValue : pkValues) {
				if (pkValue == null) {
					throw new IllegalArgumentException("删除的实体的主键值不能为null");
				}
			}

			StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableAnno.name());
			deleteDml.append(" _dt WHERE ");
			deleteDml.append("_dt.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			deleteDml.append("` IN (");
			appendReplaceSymbols(deleteDml, pkValues.size());
			deleteDml.append(");");

			affectCount = executeDml(connection, deleteDml.toString(), null, pkValues.toArray());
		}
		return affectCount;
	}

	/**
	 * Writes every mapped column of each level except that level's key column, including null
	 * values, which replace binds as SQL NULL. For a Child level with columns name and parent_id
	 * this gives "UPDATE child _ut SET _ut.`name` = ? WHERE _ut.`parent_id` = ?;".
	 */
	@Override
	public long update(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("更新的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();

		// As in save, autocommit stays off afterwards for multi-table entities.
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		long affectCount = 0;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("更新的实体%s的主键%s值不能为null", pkColumnInfo.getField().getDeclaringClass(), pkColumnInfo.getField()));
			}

			StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableAnno.name());
			updateDml.append(" _ut SET ");

			// Parameters are collected in the same order as the SET placeholders, and the key
			// value is appended last to match the WHERE placeholder.
			List<Object> updateObjs = new ArrayList<Object>(columnInfos.size());
			for (IColumnInfo columnInfo : columnInfos) {
				// ColumnInfo does not override equals, so this identity test relies on the same
				// instance being stored in both the column array and the primary-key array.
				if (columnInfo.equals(pkColumnInfo)) {
					continue;
				} else if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}
				updateDml.append("_ut.`");
				if (columnInfo.getColumnAnno() != null) {
					updateDml.append(columnInfo.getColumnAnno().name());
				} else if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					updateDml.append(columnInfo.getPkKeyJoinColumnAnno().name());
				}
				updateDml.append("` = ?,");
				updateObjs.add(daoContext.getColumnValue(columnInfo, entity));
			}
			// A level with no columns besides its key produces no statement.
			if (updateObjs.isEmpty()) {
				continue;
			}
			updateDml.deleteCharAt(updateDml.length() - 1);
			updateDml.append(" WHERE ");
			updateDml.append("_ut.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			updateDml.append("` = ?;");
			updateObjs.add(pkValue);

			affectCount = executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
		}
		return affectCount;
	}

	/**
	 * 更新实体，属性值为null的字段忽略
	 * 
	 */
	@Override
	public long updateIgnoreNull(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("更新的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();

		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		long affectCount = 0;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("更新的实体%s的主键%s值不能为null", pkColumnInfo.getField().getDeclaringClass(), pkColumnInfo.getField()));
			}

			StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableAnno.name());
			updateDml.append(" _ut SET ");

			List<Object> updateObjs = new ArrayList<Object>(columnInfos.size());
			for (IColumnInfo columnInfo : columnInfos) {
				if (columnInfo.equals(pkColumnInfo)) {
					continue;
				} else if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}
				// The value is read once and reused, so the placeholder and its parameter are
				// added together.
				Object value = daoContext.getColumnValue(columnInfo, entity);
				if (value == null) {
					continue;
				}
				updateObjs.add(value);
				updateDml.append("_ut.`");
				if (columnInfo.getColumnAnno() != null) {
					updateDml.append(columnInfo.getColumnAnno().name());
				} else if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					updateDml.append(columnInfo.getPkKeyJoinColumnAnno().name());
				}
				updateDml.append("` = ?,");
			}
			if (updateObjs.isEmpty()) {
				continue;
			}
			updateDml.deleteCharAt(updateDml.length() - 1);
			updateDml.append(" WHERE ");
			updateDml.append("_ut.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			updateDml.append("` = ?;");
			updateObjs.add(pkValue);

			affectCount = executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
		}
		return affectCount;
	}

	@Override
	public void startTransaction(Connection connection) throws Exception {
		assertConnectionValid(connection);
		if (connection.getAutoCommit()) {
			connection.setAutoCommit(false);
		}
	}

	@Override
	public void commit(Connection connection) throws Exception {
		// In autocommit mode there is nothing to commit, so the call does nothing; autocommit
		// stays off afterwards.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	@Override
	public void rollBack(Connection connection) throws Exception {
		assertConnectionValid(connection);
		// Same rule as commit: a rollback is issued only when autocommit is off.
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	@Override
	public void extend(Connection connection, List<T> entities, String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entities == null) {
			return;
		} else if (names == null || names.length == 0 || daos == null || daos.length == 0) {
			return;
		}
		FormatUtils.removeNullInCollection(entities);

		IExtendInfo extendInfo = daoContext.getExtendInfo();
		if (extendInfo == null) {
			throw new IllegalArgumentException("无法拓展实体, 因为没有拓展配置");
		}

		setExtendEntities(connection, entities, extendInfo, names, daos);
	}

	@Override
	public void extend(Connection connection, T entity, String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entity == null) {
			return;
		}
		List<T> single = new ArrayList<T>(1);
		single.add(entity);

		extend(connection, single, names, daos);
	}

	/**
	 * 添加缓存的SQL字段映射信息，名称不能重复
	 * 
	 */
	public void addDefaultMapMeta(ISqlMapMeta mapMeta) {
		// Metas are keyed by name, and a duplicate name throws instead of replacing the earlier
		// entry.
		String mapMetaName = mapMeta.getName();
		if (mapMetasMap.containsKey(mapMetaName)) {
			throw new IllegalArgumentException(String.format("出现相同名称的映射信息[%s], 请更改", mapMetaName));
		}
		mapMetasMap.put(mapMetaName, mapMeta);
	}

	public ISqlMapMeta getDefaultMapMetaByName(String name) {
		return mapMetasMap.get(name);
	}

	/**
	 * 添加缓存的SQL片段
	 * 
	 */
	public void addDefaultSqlPart(ISqlPart sqlPart) {
		// The getter returns this same list, so additions through either path are visible to both.
		defaultSqlParts.add(sqlPart);
	}

	public List<ISqlPart> getDefaultSqlParts() {
		return defaultSqlParts;
	}

	/**
	 * 添加缓存的SQL语句括号映射信息
	 * 
	 */
	public void addDefaultMapEntry(ISqlMapEntry mapEntry) {
		defaultMapEntries.add(mapEntry);
	}

	public List<ISqlMapEntry> getDefaultMapEntries() {
		return defaultMapEntries;
	}

	@SuppressWarnings("unchecked")
	public BaseDaoImpl() throws Exception {
		ParameterizedType genericSuperClass = (ParameterizedType) BaseDaoImpl.this.getClass().getGenericSuperclass();
		Type[] parameterizedTypes = genericSuperClass.getActualTypeArguments();
		this.entityClass = (Class<T>) parameterizedTypes[0];
		this.entityMappingHandler = new EntityMappingHandler();
		this.daoContext = new DaoContext<T>(entityClass, this);
		MapMetaConfig.MapMetaAnnoInitializor.initFor(this);
	}

	protected final IDaoContext<T> getDaoContext() {
		return daoContext;
	}

	/**
	 * 根据SQL参数格式化SQL语句, 参数为null时使用默认的映射上下文
	 * 
	 */
	protected final ISqlMapResult formatSql(String sql, ISqlParameter param) {
		// A null parameter falls back to a plain SqlMapContext, so SQL without dynamic conditions
		// still has its placeholders resolved; this object is passed as the ISqlParameterContext.
		if (sql == null || sql.isEmpty()) {
			throw new IllegalArgumentException("格式化的SQL语句不能为空");
		}
		ISqlMapContext generatedContext = null;
		if (param == null) {
			generatedContext = new SqlMapContext(this, sqlMapper);
		} else {
			generatedContext = param.generateMapContext(this, sqlMapper);
		}
		return generatedContext.generateMapResult(sql);
	}

	protected final T getEntityBySql(final Connection connection, final String sql, final String entityAlias, Object... args) throws Exception {
		// The SQL executed has "alias.*" expanded, but mapEntity gets the original text, which it
		// searches for ExtraColumn labels. The row count is taken first using the scrollable
		// result set: more than one row throws and zero rows gives null.
		String completeSql = replaceEntitySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias));
		return executeSql(new IResultSetHandler<T>() {
			@Override
			public T handleResetSet(ResultSet rs) throws Exception {
				if (getResultSetContainsRecordCount(rs) > 1) {
					throw new IllegalArgumentException("需要查询单个实体的sql语句返回了多个结果!");
				}
				List<T> entities = mapEntity(sql, rs, null, formatAliasesIfNeed(entityAlias));
				if (entities.isEmpty()) {
					return null;
				}
				return entities.get(0);
			}
		}, connection, completeSql, args);
	}

	/**
	 * 使用指定的字段映射器查询单个实体
	 * 
	 */
	protected final T getEntityBySql(final Connection connection, final String sql, final String entityAlias, 
			final Map<String, EntityFieldMapper> fieldMappers, Object... args) throws Exception {
		// Same as the overload above, with fieldMappers keyed by entity field name to override how
		// single columns are read or converted.
		String completeSql = replaceEntitySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias));
		return executeSql(new IResultSetHandler<T>() {
			@Override
			public T handleResetSet(ResultSet rs) throws Exception {
				if (getResultSetContainsRecordCount(rs) > 1) {
					throw new IllegalArgumentException("需要查询单个实体的sql语句返回了多个结果!");
				}
				List<T> entities = mapEntity(sql, rs, fieldMappers, formatAliasesIfNeed(entityAlias));
				if (entities.isEmpty()) {
					return null;
				}
				return entities.get(0);
			}
		}, connection, completeSql, args);
	}

	/**
	 * 将指定SQL语句结果集映射为实体列表<br>
	 * SQL语句中的{alias}.*会被替换为: {alias}.{columnName} AS {alias}_{columnName}_{index}，
	 * 其中index为字段在实体字段信息中的索引<br>
	 * 若实体有继承关系，表别名以逗号分隔，依次对应实体自身及其各级父实体
	 * 
	 */
	protected final List<T> listEntitiesBySql(final Connection connection, final String sql, final String entityAlias, Object... args) throws Exception {
		// For "SELECT u.* FROM user u" with alias "u" the executed SQL becomes "SELECT u.id AS
		// u_id_0,u.name AS u_name_1 FROM user u". For inherited entities pass "c, p", with the
		// entity's own alias first.
		String completeSql = replaceEntitySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias));
		return executeSql(new IResultSetHandler<List<T>>() {
			@Override
			public List<T> handleResetSet(ResultSet rs) throws Exception {
				return mapEntity(sql, rs, null, formatAliasesIfNeed(entityAlias));
			}
		}, connection, completeSql, args);
	}

	protected final List<T> listEntitiesBySql(final Connection connection, final String sql, final String entityAlias, 
			final Map<String, EntityFieldMapper> fieldMappers, Object... args) throws Exception {
		// Same as the overload above, with per-field mappers passed to every record read.
		String completeSql = replaceEntitySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias));
		return executeSql(new IResultSetHandler<List<T>>() {
			@Override
			public List<T> handleResetSet(ResultSet rs) throws Exception {
				return mapEntity(sql, rs, fieldMappers, formatAliasesIfNeed(entityAlias));
			}
		}, connection, completeSql, args);
	}

	/**
	 * 按列的顺序将查询结果映射为以resultKeys为键的Map列表
	 * 
	 */
	protected final List<Map<String, Object>> getMapsBySql(final Connection connection, final String[] resultKeys, final String sql, Object... args)
			throws Exception {
		// Values are taken by position: resultKeys[i] gets column i + 1, so the key array must
		// follow the select list order.
		if (sql.matches("\\b+(SELECT (.*\\.\\*)+).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT FIELDS语句!", sql));
		}

		return executeSql(new IResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handleResetSet(ResultSet rs) throws Exception {
				List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
				// Rewinds the cursor, which works because executeSql always creates a
				// scroll-insensitive result set.
				rs.beforeFirst();
				while (rs.next()) {
					Map<String, Object> record = new HashMap<String, Object>();
					for (int i = 0; i < resultKeys.length; i++) {
						String resultKey = resultKeys[i];
						record.put(resultKey, rs.getObject(i + 1));
					}
					result.add(record);
				}
				return result;
			}
		}, connection, sql, args);
	}

	/**
	 * SQL语句格式必须为SELECT COUNT:<br>
	 * 1.SELECT COUNT(*) as result from table_name <br>
	 * 2.SELECT COUNT([column_name]) as result from table_name<br>
	 * 
	 * @return 查询语句返回的结果集数量
	 */
	protected final long getCountBySql(final Connection connection, final String sql, Object... args) throws Exception {
		// The check is case sensitive, so a lowercase "select count" is rejected. The result is
		// the first column of the first row, and an empty result throws.
		if (!sql.matches("\\b+(SELECT COUNT).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT COUNT语句!", sql));
		}

		return executeSql(new IResultSetHandler<Long>() {
			@Override
			public Long handleResetSet(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getLong(1);
				}
				throw new IllegalArgumentException("没有查询任何信息!");
			}
		}, connection, sql, args);
	}

	/**
	 * 执行SQL查询语句(SELECT)，返回查询结果集(ResultSet)<br>
	 * 
	 * @return 返回指定的泛型对象RT，由resultSetHandler#handleResetSet提供
	 */
	protected final <RT> RT executeSql(IResultSetHandler<RT> resultSetHandler, Connection connection, String sql, Object... args) throws Exception {
		// The statement is scroll-insensitive and read-only so handlers can call last() and
		// beforeFirst(). The handler runs before the finally block closes the statement and result
		// set, so it must read everything it needs inside handleResetSet.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					replace(i + 1, pstmt, args[i]);
				}
			}
			rs = pstmt.executeQuery();
			return resultSetHandler.handleResetSet(rs);
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 执行SQL语句(INSERT,UPDATE,DELETE),返回DML语句的影响结果数量
	 * 
	 */
	protected final long executeDml(Connection connection, String dml, PrimaryKeyResult pkResult, Object... args) throws Exception {
		// Generated keys are requested only when pkResult is given, and only the first row's first
		// column is kept, as text. The result set stored in pkResult is closed in the finally
		// block, so after return only pkValues is usable. The returned value is the statement's
		// update count.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (pkResult != null) {
				pstmt = connection.prepareStatement(dml, PreparedStatement.RETURN_GENERATED_KEYS);
			} else {
				pstmt = connection.prepareStatement(dml);
			}
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					replace(i + 1, pstmt, args[i]);
				}
			}
			pstmt.executeUpdate();

			if (pkResult != null) {
				rs = pstmt.getGeneratedKeys();
				List<String> pkValues = new ArrayList<String>(getResultSetContainsRecordCount(rs));
				if (rs.next()) {
					pkValues.add(rs.getString(1));
				}
				pkResult.setPkResultSet(rs);
				pkResult.setPkValues(pkValues);
			}

			return pstmt.getUpdateCount();
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Out-parameter that executeDml fills when generated keys are requested.
	 */
	protected class PrimaryKeyResult {
		private ResultSet pkResultSet;
		private List<String> pkValues;

		public ResultSet getPkResultSet() {
			return pkResultSet;
		}

		public void setPkResultSet(ResultSet pkResultSet) {
			this.pkResultSet = pkResultSet;
		}

		public List<String> getPkValues() {
			return pkValues;
		}

		public void setPkValues(List<String> pkValues) {
			this.pkValues = pkValues;
		}
	}

	/**
	 * 确认connection连接有效
	 * 
	 */
	private void assertConnectionValid(final Connection connection) throws SQLException {
		// Rejects null or closed connections before any statement is prepared.
		if (connection == null || connection.isClosed()) {
			throw new IllegalArgumentException("数据库连接无效");
		}
	}

	/**
	 * "c, p" gives ["c", "p"] and "u" gives ["u"]; the position of each alias is the inheritance
	 * level it maps.
	 */
	private String[] formatAliasesIfNeed(String entityAlias) {
		if (entityAlias.indexOf(",") == -1) {
			return new String[] { entityAlias.trim() };
		}

		String[] aliases = entityAlias.split(",");
		for (int i = 0; i < aliases.length; i++) {
			aliases[i] = aliases[i].trim();
		}
		return aliases;
	}

	/**
	 * 根据SQL结果信息返回实体列表
	 * 
	 */
	private List<T> mapEntity(final String sql, final ResultSet resultSet, final Map<String, EntityFieldMapper> fieldMappersMap, final String... entityAliases) throws Exception {
		// Records of all aliases are merged under the first alias's key, so mapping uses only
		// entityAliases[0].
		EntityMappingContext mappingContext = new EntityMappingContext(sql, resultSet, fieldMappersMap, entityAliases);
		return entityMappingHandler.mapping(mappingContext, entityAliases[0]);
	}

	/**
	 * 将SELECT别名.*替换为实体相关信息字段, 以便自动SQL映射<br>
	 * 
	 */
	private String replaceEntitySelectFieldWithAliasSqlPiece(String sql, String... entityAliases) {
		// Alias i is expanded with the @Column fields of inheritance level i only; primary-key
		// join entries and ExtraColumn-only fields are left out. The label suffix is the column's
		// position in the full column array, e.g. columns [c.name, p.id] with aliases "c, p" turn
		// "c.*" into "c.name AS c_name_0" and "p.*" into "p.id AS p_id_1". Only the first
		// occurrence of each "alias.*" is replaced.
		StringBuilder result = new StringBuilder(sql);
		for (int i = 0; i < entityAliases.length; i++) {
			String entityAlias = entityAliases[i];
			String targetPiece = new StringBuilder(entityAlias).append(".*").toString();
			if(result.indexOf(targetPiece) != -1){
				IColumnInfo[] columnInfos = this.daoContext.getTableInfo().getColumnInfos();
				StringBuilder replacePiece = new StringBuilder();
				for (int j = 0; j < columnInfos.length; j++) {
					IColumnInfo columnInfo = columnInfos[j];
					if (columnInfo.getInheritLevel() != i || columnInfo.getColumnAnno() == null) {
						continue;
					}
					String columnName = columnInfo.getColumnAnno().name();
					replacePiece.append(",").append(entityAlias).append(".").append(columnName).append(" AS ").append(generateWholeColumnLabel(entityAlias, columnName, j));
				}
				// 将别名.*替换为真实的字段
				result.replace(result.indexOf(targetPiece), result.indexOf(targetPiece) + targetPiece.length(), replacePiece.delete(0, 1).toString());
			}
		}
		return result.toString();
	}

	/**
	 * A count of 3 appends "?,?,?"; the trailing comma is removed after the loop.
	 */
	private void appendReplaceSymbols(StringBuilder builder, int count) {
		for (int i = 0; i < count; i++) {
			builder.append("?,");
		}
		builder.deleteCharAt(builder.length() - 1);
	}

	/**
	 * 将DML或者DQL语句中的可替换字符?替换为指定的对象
	 * 
	 * 当前支持的替换对象类型:<br>
	 * 1. byte[]<br>
	 * 2. 字符串<br>
	 * 3. 日期<br>
	 * 4.枚举<br>
	 * 
	 */
	private void replace(int index, PreparedStatement ps, Object object) throws Exception {
		// java.sql.Date and Timestamp are tested before java.util.Date because both extend it; any
		// other java.util.Date is bound as a Timestamp with the same milliseconds. A Collection
		// such as [1, 2] is bound as the text "1, 2", and an enum is bound as the result of its
		// public value() method, which it must declare.
		if (object == null) {
			ps.setObject(index, null);
			return;
		}

		if (object instanceof byte[]) {
			ps.setBytes(index, (byte[]) object);
			return;
		}

		if (object instanceof Date) {
			ps.setDate(index, (Date) object);
			return;
		}

		if (object instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) object);
			return;
		}

		if (object instanceof java.util.Date) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) object).getTime()));
			return;
		}

		if (Collection.class.isAssignableFrom(object.getClass())) {
			object = ((Collection<?>) object).toString().replaceAll("\\[|\\]", "");
		}

		if (object.getClass().isEnum()) {
			object = object.getClass().getMethod("value").invoke(object);
		}

		ps.setObject(index, object);
	}

	/**
	 * 判断传递的对象数组中，如果有Object[]对象，则将其中的所有对象合并到一个Object[]对象中并返回<br>
	 * 主要用于DML或者DQL的参数数组拼接
	 * 
	 */
	private Object[] formatObjArrayInArgObjs(Object[] sources) {
		// Flattens one level: arguments (1, {2, 3}, "a") become {1, 2, 3, "a"}. A byte[] is not an
		// Object[], so it stays a single argument, and a null or empty array is returned as given.
		if (sources == null || sources.length == 0) {
			return sources;
		}

		Object[] result = null;
		for (Object source : sources) {
			Object[] subArray = null;
			if (source instanceof Object[]) {
				subArray = (Object[]) source;
			} else {
				subArray = new Object[] { source };
			}

			if (result == null) {
				result = subArray;
			} else {
				result = FormatUtils.concatArrays(result, subArray);
			}
		}
		return result;
	}

	/**
	 * 返回结果集中包含记录的数量
	 * 
	 */
	private int getResultSetContainsRecordCount(ResultSet rs) throws SQLException {
		// Needs a scrollable result set; it jumps to the last row for its number, then rewinds so
		// the caller can iterate from the start. An empty result gives 0.
		rs.last();
		int count = rs.getRow();
		rs.beforeFirst();
		return count;
	}

	/**
	 * Builds one SELECT for all requested extensions: the aliases of each extension as "alias.*",
	 * a map-meta token from its tableMapMeta, the base, join and condition placeholders, and its
	 * extra conditions joined with AND. A key IN condition on the configured primary-key meta
	 * limits rows to these entities. Each extension's own DAO then expands its aliases so the
	 * labels match that DAO's metadata when it maps rows.
	 */
	private void setExtendEntities(final Connection connection, List<T> entities, IExtendInfo extendInfo, final String[] names, final IBaseDao<?>[] daos) throws Exception {
		if (entities.isEmpty()) {
			return;
		}

		// The DAOs passed in must be BaseDaoImpl instances, one for each extension's entityClass;
		// they are looked up by entity class.
		final Map<Class<?>, BaseDaoImpl<?>> extendDaoMap = new HashMap<Class<?>, BaseDaoImpl<?>>(daos.length);
		for (IBaseDao<?> dao : daos) {
			BaseDaoImpl<?> daoReal = (BaseDaoImpl<?>) dao;
			extendDaoMap.put(daoReal.entityClass, daoReal);
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		StringBuilder where = new StringBuilder();
		for (String name : names) {
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			if (extendAnno == null) {
				throw new IllegalArgumentException(String.format("名称为[%s]的拓展配置不存在", name));
			}

			// For each extension, the select list gets "alias.*" for each of its aliases,
			// separated by commas.
			String[] extendEntityAliases = formatAliasesIfNeed(extendAnno.dbAlias());
			for (String extendEntityAlias : extendEntityAliases) {
				sql.append(extendEntityAlias).append(".*").append(",");
			}

			// Drops the comma after the last alias before the map-meta token is appended.
			sql.deleteCharAt(sql.length() - 1);
			String tableMapMetaName = extendAnno.tableMapMeta();
			sql.append("{#:").append(tableMapMetaName).append("},");
			String extraConditions = extendAnno.conditions();
			// Extra conditions follow the condition placeholder, each prefixed with AND.
			if (!extraConditions.isEmpty()) {
				where.append(" AND ").append(extraConditions);
			}
		}
		// Removes the comma left after the last extension's map-meta token.
		sql.deleteCharAt(sql.length() - 1);

		Collection<String> pkValues = daoContext.getPrimaryKeyValues(entities);
		sql.append(PH_BASE_TABLES + PH_DYNAMIC_JOIN_TABLES + "WHERE" + PH_CONDITIONS).append(where);

		ISqlParameter param = new SqlParameter();
		// The condition matches the extension rows to the primary keys of the entities being
		// extended.
		param.query(SqlParameter.Query.to(extendInfo.getPkFieldMapMetaName()).in(pkValues));

		ISqlMapResult result = this.formatSql(sql.toString(), param);
		String completeSql = result.getSql();
		for (String name : names) {
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			String[] extendEntityAliases = formatAliasesIfNeed(extendAnno.dbAlias());
			BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
			// The expansion runs on the formatted SQL, so placeholders and map-meta tokens are
			// already resolved when "alias.*" is replaced.
			completeSql = extendEntityDaoImpl.replaceEntitySelectFieldWithAliasSqlPiece(completeSql, extendEntityAliases);
		}

		this.executeSql(new IResultSetHandler<Void>() {
			@Override
			public Void handleResetSet(ResultSet rs) throws Exception {
				for (String name : names) {
					Extend extendAnno = extendInfo.getExtendAnnoByName(name);
					Field extendField = extendInfo.getExtendFieldByName(name);

					String[] extendEntityAliases = BaseDaoImpl.this.formatAliasesIfNeed(extendAnno.dbAlias());
					String fromFieldName = extendAnno.fromFieldName();
					String toFieldName = extendAnno.toFieldName();
					IColumnInfo fromFieldColumn = BaseDaoImpl.this.daoContext.getColumnInfoByFieldName(fromFieldName);
					if (fromFieldColumn == null) {
						throw new IllegalArgumentException(String.format("拓展实体配置错误, 实体%s没有名称为%s的数据库字段", entityClass.getName(), fromFieldName));
					}

					// A new mapping context is built for every entity, so the whole result set is
					// read again per entity and per name, and only rows whose toFieldName value
					// equals the entity's fromFieldName value are kept.
					for (T entity : entities) {
						Object fromValue = BaseDaoImpl.this.daoContext.getColumnValue(fromFieldColumn, entity);
						if (fromValue == null) {
							continue;
						}

						BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
						// Uses the formatted SQL before alias expansion, which is the text
						// searched for ExtraColumn labels.
						BaseDaoImpl<?>.EntityMappingContext extendEntityMappingContext = extendEntityDaoImpl.new EntityMappingContext(result.getSql(), rs, extendEntityAliases);
						List<?> extendEntities = extendEntityDaoImpl.entityMappingHandler.mapping(extendEntityMappingContext, extendEntityAliases[0], fromValue, toFieldName);
						if (extendEntities.isEmpty()) {
							continue;
						}

						Class<?> fieldTypeClass = extendField.getType();
						if (Collection.class.isAssignableFrom(fieldTypeClass)) {
							// Assigned directly to the field made accessible in ExtendInfo,
							// bypassing any setter: a Collection field gets the whole list, any
							// other field gets the first match.
							extendField.set(entity, extendEntities);
						} else {
							extendField.set(entity, extendEntities.get(0));
						}
					}

				}
				return null;
			}
		}, connection, completeSql, result.getArgObjs());
	}

	/**
	 * "user" and "u" give "user u".
	 */
	private static String generateWholeTableName(String tableName, String tableAlias) {
		return new StringBuilder(tableName).append(" ").append(tableAlias).toString();
	}

	/**
	 * Alias "u", column "name" and position 3 give "u_name_3".
	 */
	private static String generateWholeColumnLabel(String tableAlias, String fieldName, int index) {
		return new StringBuilder(tableAlias).append("_").append(fieldName).append("_").append(index).toString();
	}

	/**
	 * DAO服务上下文类
	 * 
	 */
	public static class DaoContext<T> implements IDaoContext<T> {
		/**
		 * Metadata built once in the constructor and read by every DAO operation.
		 */
		private final ITableInfo tableInfo;
		/**
		 * One namespace for column names, ExtraColumn names, field names and prefixed primary-key
		 * join keys; a later entry under the same name replaces the earlier one.
		 */
		private final Map<String, IColumnInfo> columnMap;
		private IExtendInfo extendInfo;

		@Override
		public ITableInfo getTableInfo() {
			return tableInfo;
		}

		@Override
		public IColumnInfo getColumnInfoByFieldName(String fieldName) {
			// Same map as the column-name lookup, so either kind of name finds the entry.
			if (fieldName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时属性名称不能为null");
			}
			return columnMap.get(fieldName);
		}

		@Override
		public IColumnInfo getColumnInfoByColumnName(String columnName) {
			if (columnName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时字段名称不能为null");
			}
			return columnMap.get(columnName);
		}

		@Override
		public IExtendInfo getExtendInfo() {
			return extendInfo;
		}

		public DaoContext(Class<T> entityClass, BaseDaoImpl<T> daoImpl) throws IntrospectionException, NoSuchFieldException, SecurityException {
			if (!entityClass.isAnnotationPresent(Table.class)) {
				throw new IllegalArgumentException(String.format("实体%s未配置Table注解!", entityClass.getName()));
			}

			TableInfo tableInfo = new TableInfo();
			this.tableInfo = tableInfo;
			columnMap = new HashMap<String, IColumnInfo>();

			List<Table> allTableAnnos = new LinkedList<Table>();
			List<IColumnInfo> allColumnInfos = new LinkedList<IColumnInfo>();
			List<IColumnInfo> joinColumnInfos = new LinkedList<IColumnInfo>();
			List<IColumnInfo> primaryKeyInheritColumnInfos = new LinkedList<IColumnInfo>();
			IColumnInfo primaryKeyColumnInfo = null;

			int inheritLevel = 0;
			Class<?> currentClass = entityClass;
			while (true) {
				// The walk stops at the first class without @Table, so an unannotated superclass
				// ends the mapped hierarchy.
				if (!currentClass.isAnnotationPresent(Table.class) || Object.class.equals(currentClass)) {
					break;
				}
				Table tableAnno = currentClass.getAnnotation(Table.class);
				allTableAnnos.add(tableAnno);

				Field[] fields = currentClass.getDeclaredFields();
				// The fields are made accessible, although column values are read and written
				// through the property descriptor.
				Field.setAccessible(fields, true);
				for (Field field : fields) {
					String fieldName = field.getName();
					Class<?> fieldType = field.getType();
					Id idAnno = field.getAnnotation(Id.class);
					Column columnAnno = field.getAnnotation(Column.class);
					JoinColumn joinColumnAnno = field.getAnnotation(JoinColumn.class);
					ExtraColumn extraColumnAnno = field.getAnnotation(ExtraColumn.class);

					if (columnAnno == null && extraColumnAnno == null) {
						continue;
					}
					ColumnInfo columnInfo = new ColumnInfo();
					columnInfo.setField(field);
					columnInfo.setIdAnno(idAnno);
					columnInfo.setColumnAnno(columnAnno);
					columnInfo.setJoinColumnAnno(joinColumnAnno);
					columnInfo.setExtraColumnAnno(extraColumnAnno);
					columnInfo.setInheritLevel(inheritLevel);
					// Needs JavaBean getter and setter methods for the field; without them
					// PropertyDescriptor throws IntrospectionException.
					columnInfo.setDescriptor(new PropertyDescriptor(fieldName, currentClass));
					allColumnInfos.add(columnInfo);

					if (columnAnno != null) {
						columnMap.put(columnAnno.name(), columnInfo);
					} else if (extraColumnAnno != null) {
						columnMap.put(extraColumnAnno.name(), columnInfo);
					}
					columnMap.put(fieldName, columnInfo);

					if (idAnno != null) {
						if (primaryKeyColumnInfo != null) {
							// Only one @Id is allowed across the whole hierarchy.
							throw new IllegalArgumentException(String.format("实体%s主键配置错误, 只支持单主键!", currentClass.getName(), fieldName));
						}
						// Only wrapper types pass: a primitive long id is rejected because
						// Long.class is not assignable from long.class.
						if (!Long.class.isAssignableFrom(fieldType) && !String.class.isAssignableFrom(fieldType) && !Integer.class.isAssignableFrom(fieldType)) {
							throw new IllegalArgumentException(String.format("实体%s字段%s主键类型错误, 只能是String或者Long或者Integer类型!", currentClass.getName(), fieldName));
						}
						primaryKeyColumnInfo = columnInfo;
					}

					if (joinColumnAnno != null) {
						joinColumnInfos.add(columnInfo);
					}
				}
				currentClass = currentClass.getSuperclass();
				++inheritLevel;
			}
			if (primaryKeyColumnInfo == null) {
				throw new IllegalArgumentException(String.format("实体%s没有属性配置Id注解, 或该属性没有Column注解!", entityClass.getName()));
			}

			inheritLevel = 0;
			currentClass = entityClass;
			while (true) {
				// The root table normally has no @PrimaryKeyJoinColumn, so this loop covers every
				// level except the last.
				if (!currentClass.isAnnotationPresent(PrimaryKeyJoinColumn.class) || Object.class.equals(currentClass)) {
					break;
				}

				PrimaryKeyJoinColumn pkKeyJoinColumn = currentClass.getAnnotation(PrimaryKeyJoinColumn.class);
				IColumnInfo mappingColumnInfo = primaryKeyColumnInfo;
				// An empty referencedColumnName maps to the @Id column; otherwise the name is
				// looked up in columnMap as a column or field name.
				if (!pkKeyJoinColumn.referencedColumnName().isEmpty()) {
					mappingColumnInfo = columnMap.get(pkKeyJoinColumn.referencedColumnName());
					if (mappingColumnInfo == null) {
						throw new IllegalArgumentException(String.format("实体%s注解PrimaryKeyJoinColumn的referencedColumnName配置错误, 父实体不存在对应的字段!", currentClass.getName()));
					}
				}

				ColumnInfo columnInfo = new ColumnInfo();
				columnInfo.setField(mappingColumnInfo.getField());
				columnInfo.setPkKeyJoinColumnAnno(pkKeyJoinColumn);
				columnInfo.setIdAnno(null);
				columnInfo.setColumnAnno(null);
				columnInfo.setJoinColumnAnno(null);
				columnInfo.setExtraColumnAnno(null);
				columnInfo.setInheritLevel(inheritLevel);
				columnInfo.setDescriptor(mappingColumnInfo.getDescriptor());
				allColumnInfos.add(columnInfo);
				primaryKeyInheritColumnInfos.add(columnInfo);
				// The prefix keeps these synthetic entries apart from the real column and field
				// names in the shared map.
				columnMap.put(StringUtils.concatAsStr(IColumnInfo.INHERIT_PK_JOIN_COLUMN_PREFIX, pkKeyJoinColumn.name()), columnInfo);
				columnMap.put(StringUtils.concatAsStr(IColumnInfo.INHERIT_PK_JOIN_COLUMN_PREFIX, columnInfo.getField().getName()), columnInfo);

				currentClass = currentClass.getSuperclass();
				++inheritLevel;
			}

			// n tables need exactly n - 1 join levels; for example two tables with no
			// @PrimaryKeyJoinColumn throw here.
			if (primaryKeyInheritColumnInfos.size() != allTableAnnos.size() - 1) {
				throw new IllegalArgumentException(String.format("继承实体%s没有正确的PrimaryKeyJoinColumn注解!", entityClass.getName()));
			}
			// The @Id column comes last so index n - 1 matches the root table.
			primaryKeyInheritColumnInfos.add(primaryKeyColumnInfo);

			tableInfo.setEntityClass(entityClass);
			tableInfo.setPrimaryKeyColumnInfo(primaryKeyColumnInfo);
			if (!joinColumnInfos.isEmpty()) {
				tableInfo.setJoinColumnInfos(joinColumnInfos.toArray(new IColumnInfo[joinColumnInfos.size()]));
			}
			tableInfo.setPrimaryKeyInheritColumnInfos(primaryKeyInheritColumnInfos.toArray(new IColumnInfo[primaryKeyInheritColumnInfos.size()]));
			tableInfo.setTableAnno(allTableAnnos.toArray(new Table[allTableAnnos.size()]));
			tableInfo.setColumnInfos(allColumnInfos.toArray(new IColumnInfo[allColumnInfos.size()]));

			// getConstructors returns only public constructors, in no particular order, so if
			// several carry @ExtendConfig it is not defined which one is used.
			Constructor<?> constructors[] = daoImpl.getClass().getConstructors();
			for (Constructor<?> constructor : constructors) {
				ExtendConfig configAnno = constructor.getAnnotation(ExtendConfig.class);
				if (configAnno == null) {
					continue;
				}

				extendInfo = new ExtendInfo(entityClass, configAnno.values(), configAnno.pkFieldMapMeta());
				break;
			}
		}

		@Override
		public String getPrimaryKeyValue(T entity) throws Exception {
			// Returns the key as text, or null when the property is null.
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			Object pkValue = readMethod.invoke(entity);
			if (pkValue == null) {
				return null;
			}
			return pkValue.toString();
		}

		@Override
		public Collection<String> getPrimaryKeyValues(Collection<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.emptyList();
			}
			List<String> pkValues = new ArrayList<String>(entities.size());
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			for (T entity : entities) {
				Object pkValue = readMethod.invoke(entity);
				if (pkValue == null) {
					pkValues.add(null);
				} else {
					pkValues.add(pkValue.toString());
				}
			}
			return pkValues;
		}

		@Override
		public Object getColumnValue(IColumnInfo columnInfo, T entity) throws Exception {
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			return readMethod.invoke(entity);
		}

		@Override
		public Collection<Object> getColumnValues(IColumnInfo columnInfo, Collection<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.emptyList();
			}
			List<Object> values = new ArrayList<Object>(entities.size());
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			for (T entity : entities) {
				Object value = readMethod.invoke(entity);
				values.add(value);
			}
			return values;
		}

		@Override
		public Map<Integer, Collection<IColumnInfo>> getColumnMapByInheritLevel() {
			Map<Integer, Collection<IColumnInfo>> result = new HashMap<Integer, Collection<IColumnInfo>>();
			for (IColumnInfo columnInfo : tableInfo.getColumnInfos()) {
				Collection<IColumnInfo> columns = result.get(columnInfo.getInheritLevel());
				if (columns == null) {
					columns = new LinkedList<IColumnInfo>();
					result.put(columnInfo.getInheritLevel(), columns);
				}
				columns.add(columnInfo);
			}
			return result;
		}

		public static class TableInfo implements ITableInfo {
			private Table[] tableAnno;
			private Class<?> entityClass;
			private IColumnInfo[] columnInfos;
			private IColumnInfo[] joinColumnInfos;
			private IColumnInfo primaryKeyColumnInfo;
			private IColumnInfo[] primaryKeyInheritColumnInfos;

			@Override
			public Table[] getTableAnno() {
				return tableAnno;
			}

			public void setTableAnno(Table[] tableAnno) {
				this.tableAnno = tableAnno;
			}

			@Override
			public Class<?> getEntityClass() {
				return entityClass;
			}

			public void setEntityClass(Class<?> entityClass) {
				this.entityClass = entityClass;
			}

			@Override
			public IColumnInfo[] getColumnInfos() {
				return columnInfos;
			}

			public void setColumnInfos(IColumnInfo[] columnInfos) {
				this.columnInfos = columnInfos;
			}

			@Override
			public IColumnInfo[] getJoinColumnInfos() {
				return joinColumnInfos;
			}

			public void setJoinColumnInfos(IColumnInfo[] joinColumnInfos) {
				this.joinColumnInfos = joinColumnInfos;
			}

			@Override
			public IColumnInfo getPrimaryKeyColumnInfo() {
				return primaryKeyColumnInfo;
			}

			public void setPrimaryKeyColumnInfo(IColumnInfo primaryKeyColumnInfo) {
				this.primaryKeyColumnInfo = primaryKeyColumnInfo;
			}

			@Override
			public IColumnInfo[] getPrimaryKeyInheritColumnInfos() {
				return primaryKeyInheritColumnInfos;
			}

			public void setPrimaryKeyInheritColumnInfos(IColumnInfo[] primaryKeyInheritColumnInfos) {
				this.primaryKeyInheritColumnInfos = primaryKeyInheritColumnInfos;
			}
		}

		/**
		 * One per mapped field plus one synthetic entry per primary-key join level; without an
		 * equals override it is compared and hashed by identity, which the value maps of
		 * EntityRecord rely on.
		 */
		public static class ColumnInfo implements IColumnInfo {
			private Field field;
			private PropertyDescriptor descriptor;
			private Id idAnno;
			private PrimaryKeyJoinColumn pkKeyJoinColumnAnno;
			private Column columnAnno;
			private JoinColumn joinColumnAnno;
			private ExtraColumn extraColumnAnno;
			/**
			 * 0 for the entity's own class, increasing by one per mapped superclass; selects both
			 * the table and the alias this column belongs to.
			 */
			private int inheritLevel;

			@Override
			public Field getField() {
				return field;
			}

			public void setField(Field field) {
				this.field = field;
			}

			@Override
			public PropertyDescriptor getDescriptor() {
				return descriptor;
			}

			public void setDescriptor(PropertyDescriptor descriptor) {
				this.descriptor = descriptor;
			}

			@Override
			public Id getIdAnno() {
				return idAnno;
			}

			public void setIdAnno(Id idAnno) {
				this.idAnno = idAnno;
			}

			public PrimaryKeyJoinColumn getPkKeyJoinColumnAnno() {
				return pkKeyJoinColumnAnno;
			}

			public void setPkKeyJoinColumnAnno(PrimaryKeyJoinColumn pkKeyJoinColumnAnno) {
				this.pkKeyJoinColumnAnno = pkKeyJoinColumnAnno;
			}

			@Override
			public Column getColumnAnno() {
				return columnAnno;
			}

			public void setColumnAnno(Column columnAnno) {
				this.columnAnno = columnAnno;
			}

			@Override
			public JoinColumn getJoinColumnAnno() {
				return joinColumnAnno;
			}

			public void setJoinColumnAnno(JoinColumn joinColumnAnno) {
				this.joinColumnAnno = joinColumnAnno;
			}

			@Override
			public ExtraColumn getExtraColumnAnno() {
				return extraColumnAnno;
			}

			public void setExtraColumnAnno(ExtraColumn extraColumnAnno) {
				this.extraColumnAnno = extraColumnAnno;
			}

			public int getInheritLevel() {
				return inheritLevel;
			}

			public void setInheritLevel(int inheritLevel) {
				this.inheritLevel = inheritLevel;
			}
		}

		public static class ExtendInfo implements IExtendInfo {
			private final String pkFieldMapMetaName;
			private final Extend[] extendAnnos;
			private final Map<String, Field> extendFieldMap = new HashMap<String, Field>();
			private final Map<String, Extend> extendMap = new HashMap<String, Extend>();

			public ExtendInfo(Class<?> entityClass, Extend[] extendsAnno, String pkFieldMapMetaName) throws NoSuchFieldException, SecurityException {
				this.pkFieldMapMetaName = pkFieldMapMetaName;
				this.extendAnnos = extendsAnno;
				for (Extend extendAnno : extendAnnos) {
					String name = extendAnno.name();
					this.extendMap.put(name, extendAnno);
					// getDeclaredField does not search superclasses, so setFieldName must be
					// declared on the entity class itself or NoSuchFieldException is thrown.
					Field setValueField = entityClass.getDeclaredField(extendAnno.setFieldName());
					setValueField.setAccessible(true);
					this.extendFieldMap.put(name, setValueField);
				}
			}

			public String getPkFieldMapMetaName() {
				return pkFieldMapMetaName;
			}

			@Override
			public Extend[] getExtendAnnos() {
				return extendAnnos;
			}

			@Override
			public Extend getExtendAnnoByName(String name) {
				return extendMap.get(name);
			}

			@Override
			public Field getExtendFieldByName(String name) {
				return extendFieldMap.get(name);
			}

		}
	}

	/**
	 * 实体数据库直接映射类
	 * 
	 */
	public static class EntityFieldMapper implements IEntityFieldMapper {
		/**
		 * Shared stateless default: reads the column by its label with getObject and returns the
		 * value unchanged.
		 */
		private final static IEntityFieldMapper DEFAULT_FIELD_MAPPER = new EntityFieldMapper();

		@Override
		public Object read(IColumnInfo columnInfo, ResultSet source, String columnLabel) throws Exception {
			return source.getObject(columnLabel);
		}

		@Override
		public Object transform(IColumnInfo columnInfo, Object value) throws Exception {
			return value;
		}
		
	}

	/**
	 * 实体字段映射上下文类
	 * 
	 */
	private class EntityMappingContext implements IEntityMappingContext {
		/**
		 * Records keyed by "table alias" of the entity's own table and first alias; each record
		 * merges the columns of every inheritance level for one result row.
		 */
		private final Map<String, List<IEntityRecord>> recordsMap;
		private final Map<String, EntityFieldMapper> fieldMappersMap;

		public EntityMappingContext(String sql, ResultSet source, String... entityAliases) throws Exception {
			this(sql, source, null, entityAliases);
		}

		public EntityMappingContext(String sql, ResultSet source, 
				Map<String, EntityFieldMapper> fieldMappersMap, String... entityAliases) throws Exception {
			if (source == null) {
				throw new IllegalArgumentException("数据库结果集ResultSet不能为null");
			}
			if (entityAliases == null || entityAliases.length == 0) {
				throw new IllegalArgumentException("映射的实体在查询结果中的表别名entityAliases不能为null或空");
			}

			this.recordsMap = new HashMap<String, List<IEntityRecord>>();
			this.fieldMappersMap = fieldMappersMap;
			for (int i = 0; i < entityAliases.length; i++) {
				// Every pass stores into the first alias's records, and i is the inheritance level
				// whose columns alias i supplies, so all levels of a row end up in one record.
				generateRecord(sql, source, entityAliases[0], i, entityAliases[i]);
			}
		}

		@Override
		public List<IEntityRecord> getRecords(String wholeTableName) {
			List<IEntityRecord> result = recordsMap.get(wholeTableName);
			if (result == null) {
				return Collections.emptyList();
			}
			return Collections.unmodifiableList(result);
		}
		
		@Override
		public IEntityFieldMapper getFieldMapper(IColumnInfo columnInfo) {
			// Mappers are looked up by entity field name; fields without one use the default
			// mapper.
			if(fieldMappersMap == null){
				return EntityFieldMapper.DEFAULT_FIELD_MAPPER;
			}
			IEntityFieldMapper result = fieldMappersMap.get(columnInfo.getField().getName());
			if(result == null){
				return EntityFieldMapper.DEFAULT_FIELD_MAPPER;
			}
			return result;
		}

		/**
		 * Walks every row once for one alias and level. Row index k reuses the value map of record
		 * k from an earlier pass, so later levels add their columns to the same record.
		 */
		private void generateRecord(String sql, ResultSet source, String mainEntityTableAlias, int inheritLevel, String entityMappingTableAlias) throws Exception {
			ITableInfo targetTableInfo = BaseDaoImpl.this.daoContext.getTableInfo();
			String targetTableName = targetTableInfo.getTableAnno()[0].name();
			String wholeTableName = generateWholeTableName(targetTableName, mainEntityTableAlias);
			List<IEntityRecord> records = recordsMap.get(wholeTableName);
			IColumnInfo[] columnInfos = targetTableInfo.getColumnInfos();

			source.beforeFirst();
			int index = 0;
			while (source.next()) {
				Map<IColumnInfo, Object> valueMap = Collections.emptyMap();
				// A new map is created when no record exists yet at this index; otherwise the
				// earlier pass's map is updated in place.
				if (records == null || !(records.size() - 1 >= index)) {
					valueMap = new HashMap<IColumnInfo, Object>();
				} else {
					valueMap = ((EntityRecord) records.get(index)).valueMap;
				}

				for (int i = 0; i < columnInfos.length; i++) {
					IColumnInfo columnInfo = columnInfos[i];
					if (columnInfo.getInheritLevel() != inheritLevel) {
						continue;
					}
					// 此columnLabel必须与BaseDaoImpl#replaceEntitySelectFieldWithAliasSqlPiece所替换的字段别名一致
					String columnLabel = null;
					// An ExtraColumn is read by its own name and only when that name appears in
					// the SQL text.
					if (columnInfo.getExtraColumnAnno() != null) {
						columnLabel = columnInfo.getExtraColumnAnno().name();
						if (!sql.contains(columnLabel)) {
							continue;
						}
					}else if (columnInfo.getColumnAnno() != null) {
						// This label must equal the one generated in
						// replaceEntitySelectFieldWithAliasSqlPiece. Both use the position of the
						// column in the same getColumnInfos() array, for example alias "u", column
						// "name", position 3 gives "u_name_3".
						columnLabel = generateWholeColumnLabel(entityMappingTableAlias, columnInfo.getColumnAnno().name(), i);
					}
					
					if(columnLabel != null){
						IEntityFieldMapper fieldMapper = this.getFieldMapper(columnInfo);
						// The value is stored even when null, so a map is empty only when this
						// level has no readable columns.
						Object columnValue = fieldMapper.read(columnInfo, source, columnLabel);
						valueMap.put(columnInfo, fieldMapper.transform(columnInfo, columnValue));
					}
				}

				// Nothing was read for this row, so no record is created, but the index still
				// advances.
				if (valueMap.isEmpty()) {
					index++;
					continue;
				}

				if (records == null) {
					records = new LinkedList<IEntityRecord>();
					recordsMap.put(wholeTableName, records);
				}
				// A record is appended only when none exists at this index; existing ones already
				// share the updated map.
				if (!(records.size() - 1 >= index)) {
					records.add(new EntityRecord(BaseDaoImpl.this.daoContext, valueMap));
				}
				index++;
			}
		}
	}

	/**
	 * 实体记录类<br>
	 * 
	 */
	private static class EntityRecord implements IEntityRecord {
		/**
		 * The value map is the one generateRecord keeps filling while the mapping context is
		 * built.
		 */
		private final IDaoContext<?> belongDaoContext;
		private final Map<IColumnInfo, Object> valueMap;

		public EntityRecord(IDaoContext<?> daoContext, Map<IColumnInfo, Object> valueMap) {
			this.belongDaoContext = daoContext;
			this.valueMap = valueMap;
		}

		public Object getValue(IColumnInfo columnInfo) {
			if (columnInfo == null) {
				throw new IllegalArgumentException("获取记录中某列的值时列信息不能为null");
			}

			return valueMap.get(columnInfo);
		}

		@Override
		public String getPrimaryKeyValue() throws Exception {
			// Throws when the key column was not selected or read as null.
			IColumnInfo pkColumnInfo = belongDaoContext.getTableInfo().getPrimaryKeyColumnInfo();
			Object pkValue = getValue(pkColumnInfo);
			if (pkValue == null) {
				throw new IllegalArgumentException("获取记录中必须指定主键输出");
			}
			return pkValue.toString();
		}

		/**
		 * Key-set order of a HashMap, so the returned columns come in no fixed order.
		 */
		public IColumnInfo[] getColumnInfos() {
			Set<IColumnInfo> columnInfos = valueMap.keySet();
			return columnInfos.toArray(new IColumnInfo[columnInfos.size()]);
		}
	}

}
