/*
 * Declares the test entities and their DAOs. User, Role, Parent and Child map fields to the test
 * tables through JPA @Table, @Id and @Column. Child adds a second table joined by the parent's
 * key. UserDao adds map metas, used by formatSql, and extend configs that load a user's roles
 * through RoleDao.
 */
package com.fy.toolhelper.db;

import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import com.fy.sqlparam.map.config.MapMetaConfig;

/**
 * The entities and DAOs of the DAO tests.
 */
public final class DaoEntities {

	/**
	 * Several field types differ from their column types (String in INT, Boolean in INT, enums,
	 * lists and a map in INT or VARCHAR columns), so the tests can check conversion both ways.
	 */
	@Table(name = "dao_user")
	public static class User {
		@Id
		@Column(name = "id")
		private Long id;
		@Column(name = "name")
		private String name;
		@Column(name = "age")
		private Integer age;
		@Column(name = "code")
		private String code;
		@Column(name = "active")
		private Boolean active;
		@Column(name = "level")
		private Level level;
		@Column(name = "status")
		private Level status;
		@Column(name = "tags")
		private List<String> tags;
		@Column(name = "scores")
		private List<Long> scores;
		@Column(name = "extra")
		private Map<String, Object> extra;
		/**
		 * A raw List, so a JSON array with mixed elements such as [1,"two"] is kept as it is.
		 */
		@SuppressWarnings("rawtypes")
		@Column(name = "items")
		private List items;
		private List<Role> roles;
		private Role firstRole;

		public User() {
		}

		public User(String name, Integer age) {
			this.name = name;
			this.age = age;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public Boolean getActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
		public Level getLevel() { return level; }
		public void setLevel(Level level) { this.level = level; }
		public Level getStatus() { return status; }
		public void setStatus(Level status) { this.status = status; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public List<Long> getScores() { return scores; }
		public void setScores(List<Long> scores) { this.scores = scores; }
		public Map<String, Object> getExtra() { return extra; }
		public void setExtra(Map<String, Object> extra) { this.extra = extra; }
		@SuppressWarnings("rawtypes")
		public List getItems() { return items; }
		@SuppressWarnings("rawtypes")
		public void setItems(List items) { this.items = items; }
		public List<Role> getRoles() { return roles; }
		public Role getFirstRole() { return firstRole; }
	}

	@Table(name = "dao_role")
	public static class Role {
		@Id
		@Column(name = "id")
		private Long id;
		@Column(name = "user_id")
		private Long userId;
		@Column(name = "name")
		private String name;

		public Role() {
		}

		public Role(Long userId, String name) {
			this.userId = userId;
			this.name = name;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public Long getUserId() { return userId; }
		public void setUserId(Long userId) { this.userId = userId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/**
	 * Parent has no DAO of its own; its rows are written and read through ChildDao.
	 */
	@Table(name = "dao_parent")
	public static class Parent {
		@Id
		@Column(name = "id")
		private Long id;
		@Column(name = "title")
		private String title;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	/**
	 * parent_id is the dao_child column that holds the parent's id. The tests show a save writing
	 * dao_parent first and then dao_child under the generated id.
	 */
	@Table(name = "dao_child")
	@PrimaryKeyJoinColumn(name = "parent_id")
	public static class Child extends Parent {
		@Column(name = "note")
		private String note;

		public Child() {
		}

		public Child(String title, String note) {
			setTitle(title);
			this.note = note;
		}

		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
	}

	/**
	 * baseTables fills {BASE_TABLES}, and the "roles" part is the join that roleName and userRoles
	 * pull in. Each meta maps a name used in queries or extend configs to its column.
	 */
	@MapMetaConfig(baseTables = "FROM dao_user u",
			parts = @MapMetaConfig.Part(name = "roles", text = "JOIN dao_role r ON r.user_id = u.id"),
			metas = { @MapMetaConfig.Meta(name = "userId", text = "u.id"),
					@MapMetaConfig.Meta(name = "roleName", text = "r.name", parts = "roles"),
					@MapMetaConfig.Meta(name = "userRoles", text = "r.id", parts = "roles") })
	public static class UserDao extends BaseDaoImpl<User> {
		// Both extends load Role rows through the userRoles meta with alias r, pairing a user's id
		// with Role.userId. "roles" sets a list and "firstRole" a single Role.
		@ExtendConfig(pkFieldMapMeta = "userId", values = {
				@Extend(name = "roles", entityClass = Role.class, setFieldName = "roles", tableMapMeta = "userRoles", dbAlias = "r", fromFieldName = "id", toFieldName = "userId"),
				@Extend(name = "firstRole", entityClass = Role.class, setFieldName = "firstRole", tableMapMeta = "userRoles", dbAlias = "r", fromFieldName = "id", toFieldName = "userId") })
		public UserDao() throws Exception {
		}
	}

	public static class RoleDao extends BaseDaoImpl<Role> {
		public RoleDao() throws Exception {
		}
	}

	public static class ChildDao extends BaseDaoImpl<Child> {
		public ChildDao() throws Exception {
		}
	}

	private DaoEntities() {
	}
}
