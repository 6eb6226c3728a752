/*
 * Tests BaseDaoImpl through the three DAOs in DaoEntities against a database whose URL, user and
 * password come from system properties. Before each test a fresh connection is opened into the
 * shared field and all four tables are dropped and recreated. After the test that connection is
 * closed. Entities are written through the DAOs, and the results are read back with plain SQL
 * through queryText. Visibility across transactions is checked from a second connection, which
 * only sees committed rows.
 */
package com.fy.toolhelper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.toolhelper.db.BaseDaoImpl.EntityFieldMapper;
import com.fy.toolhelper.db.DaoEntities.Child;
import com.fy.toolhelper.db.DaoEntities.ChildDao;
import com.fy.toolhelper.db.DaoEntities.Role;
import com.fy.toolhelper.db.DaoEntities.RoleDao;
import com.fy.toolhelper.db.DaoEntities.User;
import com.fy.toolhelper.db.DaoEntities.UserDao;
import com.fy.toolhelper.db.IBaseDao.IColumnInfo;

/**
 * Runs DAOs on the local MariaDB that .ci/run starts; each test starts from empty tables.
 */
public class BaseDaoImplTest {
	/**
	 * Ordering by id makes index 0 the first saved user, and the alias u is the one passed to the
	 * entity queries.
	 */
	private static final String USERS = "SELECT u.* FROM dao_user u ORDER BY u.id";
	/**
	 * Joins each child to its parent row, so one result row carries the columns of both tables for
	 * the "c, p" alias list.
	 */
	private static final String CHILDREN = "SELECT c.*, p.* FROM dao_child c JOIN dao_parent p ON p.id = c.parent_id ORDER BY p.id";
	private Connection connection;
	private final UserDao userDao;
	private final ChildDao childDao;
	private final RoleDao roleDao;

	/**
	 * The DAO constructors declare Exception, so this constructor must declare it too. JUnit
	 * builds a new instance for each test method.
	 */
	public BaseDaoImplTest() throws Exception {
		userDao = new UserDao();
		childDao = new ChildDao();
		roleDao = new RoleDao();
	}

	/**
	 * A system property that is not set is passed on as null.
	 */
	private static Connection openConnection() throws Exception {
		return DriverManager.getConnection(System.getProperty("toolhelper.db.url"), System.getProperty("toolhelper.db.user"), System.getProperty("toolhelper.db.password"));
	}

	@Before
	public void createTables() throws Exception {
		connection = openConnection();
		try (Statement statement = connection.createStatement()) {
			// Dropping all four tables first removes rows left by earlier runs and restarts
			// AUTO_INCREMENT, so the id assertions hold.
			statement.execute("DROP TABLE IF EXISTS dao_user, dao_role, dao_parent, dao_child");
			statement.execute("CREATE TABLE dao_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), age BIGINT, code INT,"
					+ " active INT, level INT, status VARCHAR(10), tags VARCHAR(100), scores VARCHAR(100), extra VARCHAR(100), items VARCHAR(100))");
			statement.execute("CREATE TABLE dao_role (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id BIGINT, name VARCHAR(50))");
			statement.execute("CREATE TABLE dao_parent (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(50))");
			// dao_child's key is not generated; it takes the parent row's id, matching Child's
			// PrimaryKeyJoinColumn.
			statement.execute("CREATE TABLE dao_child (parent_id BIGINT PRIMARY KEY, note VARCHAR(50))");
		}
	}

	@After
	public void closeConnection() throws Exception {
		connection.close();
	}

	/**
	 * Returns the first column of the first row as text. It returns null both when there are no
	 * rows and when the value is SQL NULL.
	 */
	private static String queryText(Connection connection, String sql) throws Exception {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * save writes the generated id back into the same User object, so callers can read it
	 * afterwards.
	 */
	private User saveUser(String name, Integer age) throws Exception {
		User user = new User(name, age);
		userDao.save(connection, user);
		return user;
	}

	@Test
	public void saveGetsGeneratedKeyAndWritesChildIntoBothTablesInOneTransaction() throws Exception {
		User ann = saveUser("ann", 20);
		User bob = saveUser("bob", 30);
		// Consecutive ids show that each save put its generated key into the entity.
		assertEquals(Long.valueOf(ann.getId() + 1), bob.getId());
		assertEquals("ann", queryText(connection, "SELECT name FROM dao_user WHERE id = " + ann.getId()));
		assertSame(User.class, userDao.getDaoContext().getTableInfo().getEntityClass());

		Child child = new Child("title", "note");
		childDao.save(connection, child);
		// After a Child save, auto-commit is off. The write to both tables stays one open
		// transaction until commit.
		assertFalse(connection.getAutoCommit());
		try (Connection other = openConnection()) {
			// The second connection sees no parent row until commit, and then sees both the
			// dao_parent and the dao_child row under the child's id.
			assertEquals("0", queryText(other, "SELECT COUNT(*) FROM dao_parent"));
			childDao.commit(connection);
			assertEquals("title", queryText(other, "SELECT title FROM dao_parent WHERE id = " + child.getId()));
			assertEquals("note", queryText(other, "SELECT note FROM dao_child WHERE parent_id = " + child.getId()));
		}
	}

	@Test
	public void updateClearsNullFieldsAndUpdateIgnoreNullKeepsThem() throws Exception {
		User ann = saveUser("ann", 20);
		ann.setName("anna");
		ann.setAge(null);
		// updateIgnoreNull skips the null age, so 20 stays. update then writes every mapped field,
		// so age becomes NULL.
		assertEquals(1, userDao.updateIgnoreNull(connection, ann));
		assertEquals("anna", queryText(connection, "SELECT name FROM dao_user"));
		assertEquals("20", queryText(connection, "SELECT age FROM dao_user"));
		assertEquals(1, userDao.update(connection, ann));
		assertNull(queryText(connection, "SELECT age FROM dao_user"));

		Child child = new Child("title", "note");
		childDao.save(connection, child);
		child.setTitle("new title");
		child.setNote(null);
		// For a Child, update sets the title in dao_parent and the null note in dao_child.
		childDao.update(connection, child);
		assertEquals("new title", queryText(connection, "SELECT title FROM dao_parent"));
		assertNull(queryText(connection, "SELECT note FROM dao_child"));

		Child other = new Child("other", "kept");
		childDao.save(connection, other);
		other.setTitle("changed");
		other.setNote(null);
		assertEquals(1, childDao.updateIgnoreNull(connection, other));
		// CONCAT reads both tables in one row: the title changed and the null note was skipped,
		// giving "changed kept".
		assertEquals("changed kept", queryText(connection, "SELECT CONCAT(p.title, ' ', c.note) FROM dao_parent p JOIN dao_child c ON c.parent_id = p.id WHERE p.id = " + other.getId()));
	}

	@Test
	public void deleteRemovesOneEntityOrACollectionFromEveryTable() throws Exception {
		User ann = saveUser("ann", 1);
		List<User> others = Arrays.asList(saveUser("bob", 2), saveUser("carl", 3));
		// delete returns how many entities it removed: 1 for a single entity, 2 for a list of two.
		assertEquals(1, userDao.delete(connection, ann));
		assertEquals(2, userDao.delete(connection, others));
		assertEquals("0", queryText(connection, "SELECT COUNT(*) FROM dao_user"));

		Child first = new Child("a", "1");
		Child second = new Child("b", "2");
		Child third = new Child("c", "3");
		for (Child child : Arrays.asList(first, second, third)) {
			childDao.save(connection, child);
		}
		// Deleting a Child removes its rows from both dao_parent and dao_child, as the two counts
		// check.
		childDao.delete(connection, first);
		childDao.delete(connection, Arrays.asList(second, third));
		assertEquals("0", queryText(connection, "SELECT COUNT(*) FROM dao_parent"));
		assertEquals("0", queryText(connection, "SELECT COUNT(*) FROM dao_child"));
	}

	@Test
	public void queriesMapRowsToEntitiesWithAliasesAndFieldMappers() throws Exception {
		User ann = saveUser("ann", 20);
		saveUser("bob", 30);
		Child child = new Child("title", "note");
		childDao.save(connection, child);

		List<User> users = userDao.listEntitiesBySql(connection, USERS, "u");
		assertEquals(Arrays.asList("ann", "bob"), Arrays.asList(users.get(0).getName(), users.get(1).getName()));
		assertEquals(ann.getId(), users.get(0).getId());

		// The mapper is keyed by "name" and changes the column value before it is set, so "bob"
		// comes back as "BOB".
		Map<String, EntityFieldMapper> mappers = Collections.<String, EntityFieldMapper>singletonMap("name", new EntityFieldMapper() {
			@Override
			public Object transform(IColumnInfo columnInfo, Object value) {
				return value.toString().toUpperCase();
			}
		});
		// The trailing arguments are bind values for the ? placeholders; here 25 keeps only bob.
		assertEquals("BOB", userDao.listEntitiesBySql(connection, "SELECT u.* FROM dao_user u WHERE u.age > ?", "u", mappers, 25).get(0).getName());
		assertEquals("ANN", userDao.getEntityBySql(connection, "SELECT u.* FROM dao_user u WHERE u.name = ?", "u", mappers, "ann").getName());
		assertEquals(Integer.valueOf(30), userDao.getEntityBySql(connection, "SELECT u.* FROM dao_user u WHERE u.name = ?", "u", "bob").getAge());
		// No matching row gives null, while more than one row throws IllegalArgumentException.
		assertNull(userDao.getEntityBySql(connection, "SELECT u.* FROM dao_user u WHERE u.name = ?", "u", "nobody"));
		try {
			userDao.getEntityBySql(connection, USERS, "u");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("需要查询单个实体的sql语句返回了多个结果!", e.getMessage());
		}

		// With the two aliases "c, p", columns from both tables fill one Child, including the id
		// inherited from Parent.
		Child read = childDao.getEntityBySql(connection, CHILDREN, "c, p");
		assertEquals(Arrays.asList(child.getId(), "title", "note"), Arrays.<Object>asList(read.getId(), read.getTitle(), read.getNote()));
	}

	@Test
	public void queriesConvertColumnValuesToFieldTypes() throws Exception {
		User saved = new User("ann", 20);
		saved.setCode("5");
		saved.setActive(true);
		saved.setLevel(Level.HIGH);
		saved.setTags(Arrays.asList("a", "b"));
		saved.setScores(Arrays.asList(1L, 2L));
		userDao.save(connection, saved);
		try (Statement statement = connection.createStatement()) {
			// This row is inserted with plain SQL, so it shows how values not written by the DAO
			// are read: 0 as false, 'LOW' as an enum name, and JSON text as a Map and a List.
			statement.execute("INSERT INTO dao_user (name, active, status, extra, items) VALUES ('raw', 0, 'LOW', '{\"k\":1}', '[1,\"two\"]')");
		}

		List<User> users = userDao.listEntitiesBySql(connection, USERS, "u");
		User ann = users.get(0);
		// Each field comes back as its own Java type: the Integer age, the String code from an INT
		// column, the Boolean, the enum and both typed lists.
		assertEquals(Arrays.<Object>asList(20, "5", true, Level.HIGH, Arrays.asList("a", "b"), Arrays.asList(1L, 2L)),
				Arrays.asList(ann.getAge(), ann.getCode(), ann.getActive(), ann.getLevel(), ann.getTags(), ann.getScores()));
		User raw = users.get(1);
		// status 'LOW' is read by enum name. extra '{"k":1}' becomes a map {k=1}, and items
		// '[1,"two"]' becomes a list with mixed element types.
		assertEquals(Arrays.<Object>asList(false, Level.LOW, Collections.singletonMap("k", 1), Arrays.asList(1, "two")),
				Arrays.asList(raw.getActive(), raw.getStatus(), raw.getExtra(), raw.getItems()));
		// An enum passed as a bind value matches the row saved with Level.HIGH.
		assertEquals("ann", userDao.getEntityBySql(connection, "SELECT u.* FROM dao_user u WHERE u.level = ?", "u", Level.HIGH).getName());
	}

	@Test
	public void mapsAndCountsComeFromPlainQueries() throws Exception {
		saveUser("ann", 20);
		saveUser("bob", 30);
		// The given names key the columns in order, so name becomes "who" and age becomes "years".
		// Age comes back as 30L because the column is BIGINT.
		List<Map<String, Object>> maps = userDao.getMapsBySql(connection, new String[] { "who", "years" }, "SELECT name, age FROM dao_user WHERE age > ?", 25);
		assertEquals(1, maps.size());
		assertEquals("bob", maps.get(0).get("who"));
		assertEquals(30L, maps.get(0).get("years"));
		// getCountBySql accepts only a SELECT COUNT statement. Any other SELECT throws, with the
		// statement quoted in the message.
		assertEquals(2, userDao.getCountBySql(connection, "SELECT COUNT(*) FROM dao_user"));
		try {
			userDao.getCountBySql(connection, "SELECT name FROM dao_user");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("语句[SELECT name FROM dao_user]不是有效的SELECT COUNT语句!", e.getMessage());
		}
	}

	@Test
	public void formatSqlFillsMapMetasAndConditions() throws Exception {
		User ann = saveUser("ann", 20);
		User bob = saveUser("bob", 30);
		roleDao.save(connection, new Role(ann.getId(), "dev"));
		roleDao.save(connection, new Role(bob.getId(), "admin"));

		// The roleName condition names the "roles" part, so the role join comes in with it. With
		// roles dev for ann and admin for bob, the query finds only bob. getArgObjs returns the
		// bind values to pass with the SQL.
		ISqlMapResult result = userDao.formatSql("SELECT u.* {BASE_TABLES} {EXTRA_TABLES} WHERE {CONDITIONS}",
				new SqlParameter().query(SqlParameter.Query.to("roleName").in(Arrays.asList("admin"))));
		List<User> admins = userDao.listEntitiesBySql(connection, result.getSql(), "u", result.getArgObjs());
		assertEquals(1, admins.size());
		assertEquals("bob", admins.get(0).getName());
	}

	@Test
	public void extendFillsRelatedEntitiesForOneEntityOrAList() throws Exception {
		User ann = saveUser("ann", 20);
		User bob = saveUser("bob", 30);
		User carl = saveUser("carl", 40);
		roleDao.save(connection, new Role(ann.getId(), "dev"));
		roleDao.save(connection, new Role(ann.getId(), "ops"));
		roleDao.save(connection, new Role(bob.getId(), "admin"));

		// Only "roles" is requested, so ann gets both her roles and firstRole stays null.
		userDao.extend(connection, ann, new String[] { "roles" }, new IBaseDao<?>[] { roleDao });
		assertEquals(Arrays.asList("dev", "ops"), names(ann.getRoles()));
		assertNull(ann.getFirstRole());

		List<User> users = new ArrayList<User>(Arrays.asList(bob, null, carl));
		// A null element in the list is passed over without error. carl has no roles, so his field
		// stays null rather than an empty list.
		userDao.extend(connection, users, new String[] { "roles", "firstRole" }, new IBaseDao<?>[] { roleDao });
		assertEquals(Arrays.asList("admin"), names(bob.getRoles()));
		assertEquals("admin", bob.getFirstRole().getName());
		assertNull(carl.getRoles());
		try {
			// An extend name not declared on UserDao is refused with the name in the message.
			userDao.extend(connection, ann, new String[] { "unknown" }, new IBaseDao<?>[] { roleDao });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("名称为[unknown]的拓展配置不存在", e.getMessage());
		}
	}

	/**
	 * Sorts the names so the assertions do not depend on the order in which extend returns the
	 * roles.
	 */
	private static List<String> names(List<Role> roles) {
		List<String> names = new ArrayList<String>();
		for (Role role : roles) {
			names.add(role.getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void transactionsCommitOrRollBack() throws Exception {
		// The rolled-back "lost" row never appears. The second connection then sees nothing until
		// commit, and afterwards only "kept".
		userDao.startTransaction(connection);
		saveUser("lost", 1);
		userDao.rollBack(connection);
		userDao.startTransaction(connection);
		saveUser("kept", 2);
		try (Connection other = openConnection()) {
			assertEquals("0", queryText(other, "SELECT COUNT(*) FROM dao_user"));
			userDao.commit(connection);
			assertEquals("kept", queryText(other, "SELECT GROUP_CONCAT(name) FROM dao_user"));
		}
	}
}
