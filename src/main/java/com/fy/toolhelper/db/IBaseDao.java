package com.fy.toolhelper.db;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * DAO contract for entity type T. Every call takes the caller's Connection, so the caller decides
 * which calls share one transaction by passing the same connection to startTransaction, the work,
 * and then commit or rollBack.
 */
public interface IBaseDao<T> {
	/**
	 * 保存对象
	 * @param connection 上下文
	 * @param entity 待保存的对象
	 * @throws Exception
	 */
	void save(Connection connection, T entity) throws Exception;

	/**
	 * 删除对象
	 * @param connection 上下文
	 * @param entity 待删除对象
	 * @return 影响条数
	 * @throws Exception
	 */
	long delete(Connection connection, T entity) throws Exception;

	/**
	 * 删除多个对象
	 * @param connection 上下文
	 * @param entitys 待删除的对象集合
	 * @return 影响条数
	 * @throws Exception
	 */
	long delete(Connection connection, Collection<T> entitys) throws Exception;

	/**
	 * 更新对象
	 * @param connection 上下文
	 * @param entity 待更新的对象
	 * @return 影响条数
	 * @throws Exception
	 */
	long update(Connection connection, T entity) throws Exception;

	/**
	 * 更新对象, 非空字段才更新
	 * @param connection 上下文
	 * @param entity 待更新的对象
	 * @return 影响条数
	 * @throws Exception
	 */
	long updateIgnoreNull(Connection connection, T entity) throws Exception;

	/**
	 * 开始数据库事务
	 * @param connection 上下文
	 * @throws Exception
	 */
	void startTransaction(Connection connection) throws Exception;

	/**
	 * 提交数据库事务
	 * @param connection 上下文
	 * @throws Exception
	 */
	void commit(Connection connection) throws Exception;

	/**
	 * 回滚数据库事务
	 * @param connection 上下文
	 * @throws Exception
	 */
	void rollBack(Connection connection) throws Exception;

	/**
	 * 扩展属性
	 * @param connection 上下文
	 * @param entity 目标对象
	 */
	void extend(Connection connection, T entity, String[] dbAlias, IBaseDao<?>[] target) throws Exception;

	/**
	 * Batch form of the single-entity extend above. It takes the same alias and DAO arrays.
	 */
	void extend(Connection connection, List<T> entities, String[] dbAlias, IBaseDao<?>[] target) throws Exception;

	//////////////////////////////////////////////////////////////////////////////////
	/***************************************内部接口和注解**********************************/
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * 列信息
	 */
	interface IColumnInfo {
		/**
		 * Interface fields are implicitly public static final, so this prefix is one constant
		 * shared by every implementation and caller.
		 */
		String INHERIT_PK_JOIN_COLUMN_PREFIX = "IPK_JOIN_COL_";
		Field getField();
		PropertyDescriptor getDescriptor();
		Id getIdAnno();
		PrimaryKeyJoinColumn getPkKeyJoinColumnAnno();
		Column getColumnAnno();
		JoinColumn getJoinColumnAnno();
		ExtraColumn getExtraColumnAnno();
		/**
		 * Integer key used when columns are grouped by level, as in
		 * IDaoContext.getColumnMapByInheritLevel.
		 */
		int getInheritLevel();
	}

	/**
	 * 表信息
	 */
	interface ITableInfo {
		Table[] getTableAnno();
		Class<?> getEntityClass();
		IColumnInfo[] getColumnInfos();
		IColumnInfo[] getJoinColumnInfos();
		IColumnInfo getPrimaryKeyColumnInfo();
		IColumnInfo[] getPrimaryKeyInheritColumnInfos();
	}

	/**
	 * 映射上下文
	 */
	interface IDaoContext<T> {
		/**
		 * 获取Table信息
		 * @return {@link ITableInfo}
		 */
		ITableInfo getTableInfo();
		/**
		 * 获取扩展信息
		 * @return {@link IExtendInfo}
		 */
		IExtendInfo getExtendInfo();
		/**
		 * 通过属性名获取列信息
		 * @param fieldName 属性名
		 * @return {@link IColumnInfo}
		 */
		IColumnInfo getColumnInfoByFieldName(String fieldName);

		/**
		 * 通过列名获取列信息
		 * @param columnName 列名
		 * @return {@link IColumnInfo}
		 */
		IColumnInfo getColumnInfoByColumnName(String columnName);
		/**
		 * 获取主键的值
		 * @param entity 目标实体对象
		 * @return 主键的值
		 * @throws Exception
		 */
		String getPrimaryKeyValue(T entity) throws Exception;

		/**
		 * 获取主键的值
		 * @param entities 目标实体对象的集合
		 * @return 主键的值数组
		 * @throws Exception
		 */
		Collection<String> getPrimaryKeyValues(Collection<T> entities) throws Exception;
		/**
		 * 获取列的值
		 * @param entity 目标对象
		 * @return 列的值
		 * @throws Exception
		 */
		Object getColumnValue(IColumnInfo columnInfo, T entity) throws Exception;
		/**
		 * 批量获取列的值
		 * @param entities 目标对象集合
		 * @return 列的值数组
		 * @throws Exception
		 */
		Collection<Object> getColumnValues(IColumnInfo columnInfo, Collection<T> entities) throws Exception;
		/**
		 * 按层次获取列
		 * @return 按层次分类好的列
		 */
		Map<Integer, Collection<IColumnInfo>> getColumnMapByInheritLevel();
	}

	/**
	 * 扩展注解
	 */
	@Documented
	@Target(ElementType.CONSTRUCTOR)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Extend {
		/**
		 * 扩展名
		 * @return 扩展名
		 */
		String name();
		/**
		 * 实体类对象
		 * @return 实体类对象
		 */
		Class<?> entityClass();
		/**
		 * 指定要设置的扩展属性名
		 * @return 扩展属性名
		 */
		String setFieldName();
		/**
		 * 指定当前实体类的被检索ID属性字段和数据源实体类属性字段的映射关系 <br>
		 * 格式:属性名1-属性名2|属性名B-属性名C
		 * @return 实体类属性间映射关系
		 */
		String tableMapMeta();
		/**
		 * 指定数据源实体类在配置文件中的库名简写
		 * @return 库名简写
		 */
		String dbAlias();
		/**
		 * 指定数据源实体类的属性名
		 * @return 实体类中的属性名
		 */
		String fromFieldName();
		/**
		 * 指定数据源实体类中，要读取的字段/属性名
		 * @return 实体类中的属性名
		 */
		String toFieldName();
		/**
		 * 过滤条件定义<br>
		 * 格式：属性名= 、 >、 <、>=、<=、!= 、in [AND|OR + 过滤条件定义]<br>
		 * 例如：alstatus=0&&age>=18
		 * @return 过滤定义规则字符串
		 */
		String conditions() default "";
	}

	/**
	 * 扩展配置注解
	 */
	@Documented
	@Target(ElementType.CONSTRUCTOR)
	@Retention(RetentionPolicy.RUNTIME)
	@interface ExtendConfig {
		/**
		 * 扩展展示元数据名（来源）
		 * @return 元数据名
		 */
		String pkFieldMapMeta();
		/**
		 * 扩展注解的注解集合
		 * @return
		 */
		Extend[] values();
	}

	/**
	 * 集合查询结构行类型
	 */
	interface IEntityRecord {
		/**
		 * One row of a collection query: its columns, and a value for each column.
		 */
		IColumnInfo[] getColumnInfos();
		Object getValue(IColumnInfo columnInfo);
		/**
		 * Unlike the other accessors this can throw, so callers must handle failure when building
		 * the key.
		 */
		String getPrimaryKeyValue() throws Exception;
	}

	/**
	 * 实体字段映射器,读取并转换列的值
	 */
	interface IEntityFieldMapper {
		/**
		 * Two steps. read pulls the raw value from the result set under columnAlias. transform
		 * converts a value that has already been read. Either may throw.
		 */
		Object read(IColumnInfo column, ResultSet resultSet, String columnAlias) throws Exception;
		Object transform(IColumnInfo column, Object val) throws Exception;
	}

	/**
	 * 结果集映射上下文
	 */
	interface IEntityMappingContext {
		/**
		 * Records are looked up by column alias, and the field mapper is chosen per column.
		 */
		List<IEntityRecord> getRecords(String columnAlias);
		IEntityFieldMapper getFieldMapper(IColumnInfo column);
	}

	/**
	 * 结果集处理器,返回查询结果集的实体对象
	 */
	interface IEntityMappingHandler<T> {
		/**
		 * columnAlias selects which records in the context this handler maps into T.
		 */
		T mapping(IEntityMappingContext context, String columnAlias, Object... objects) throws Exception;
	}

	/**
	 * 结果集处理器,返回查询结果集的对象
	 */
	interface IResultSetHandler<RT> {
		RT handleResetSet(java.sql.ResultSet resultSet) throws Exception;
	}

	/**
	 * 扩展信息
	 */
	interface IExtendInfo {
		/**
		 * Extend and ExtendConfig have runtime retention and may only target constructors, so
		 * annotations returned here can only come from a constructor, read reflectively.
		 */
		String getPkFieldMapMetaName();
		Extend[] getExtendAnnos();
		Extend getExtendAnnoByName(String extendName);
		Field getExtendFieldByName(String extendName);
	}

	/**
	 * 额外列注解
	 */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface ExtraColumn {
		/**
		 * Runtime retention on a field target lets this name be read from the field by reflection.
		 */
		String name();
	}

}
