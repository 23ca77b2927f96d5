/*
 * Stores and queries noun-phrase data per folder in PostgreSQL: noun phrases, their nouns,
 * document and folder noun groups and canonical terms, plus the shared documents and folders rows.
 * Every method gets its JDBC connection from getDatabaseConnection, which reuses the open con,
 * applies autoCommit and sets search_path to folder<folderId>, public, so unqualified table names
 * hit the current folder's schema. Each method closes the connection afterwards only when
 * autoCommit is true; otherwise calls share one transaction ended by commitChanges or
 * rollBackChanges. Term queries build session temporary tables and read them back, so their steps
 * must run in order on one connection.
 */
package com.calvitra.documentstore;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;
import static com.calvitra.documentstore.db.tables.Folders.FOLDERS;

import com.google.common.collect.HashMultimap;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.db.Routines;
import com.calvitra.documentstore.db.tables.daos.DocumentsDao;
import com.calvitra.documentstore.db.tables.daos.FoldersDao;
import com.calvitra.documentstore.db.tables.records.FoldersRecord;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.gate.GATEAnalyserUtils;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.xml.transform.TransformerFactoryConfigurationError;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Main interface to a VT folder's database. Each instance object of this class is associated with a database connection folder<folderId>
 * If folder id is not set or set to -1, the operation will be performed against public database where we have table like workspaces, folders etc.
 */
@Slf4j
@Deprecated
public class DocumentStore {

	/**
	 * Used as the message of the SQLException or IllegalStateException thrown by most failing
	 * methods here, including reads and deletes, so the message alone does not tell which
	 * operation failed; the details are only in the logged stack trace.
	 */
	public static final String ERROR_ADDING_NOUN_PHRASE = "Error adding nounPhrase";
	/**
	 * Shared by all methods: each call stores the connection from getDatabaseConnection here, and
	 * that method reuses it while it is open, so one instance must not be used by two threads at
	 * once.
	 */
	Connection con;
	/**
	 * Applied to the connection on every getDatabaseConnection call and checked after each
	 * operation: true closes the connection at the end of each method, false leaves it open for
	 * commitChanges or rollBackChanges.
	 */
	protected boolean autoCommit = true;
	/**
	 * By default set to -1, flagging that the public database should be used.
	 */
	int folderId = -1;

	public DocumentStore() {

	}

	public DocumentStore(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public DocumentStore(int folderId) {
		this.folderId = folderId;
	}

	/**
	 * The given connection is kept in con and reused by getDatabaseConnection while it is open;
	 * its auto-commit and search_path are still reset on each call, and with autoCommit true the
	 * first operation closes it.
	 */
	public DocumentStore(boolean autoCommit, Connection con) {
		this.autoCommit = autoCommit;
		this.con = con;
	}

	public DocumentStore(boolean autoCommit, int folderId) {
		this.autoCommit = autoCommit;
		this.folderId = folderId;
	}

	@Deprecated
	public VTDocument getDocument(int documentId) throws SQLException {

		try {
			this.con = getDatabaseConnection();

			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);
			// fetchAny takes the first row the query returns and maps it onto VTDocument, so
			// several matches never raise an error.
			return dslContext.selectFrom(DOCUMENTS).where(DOCUMENTS.ID.equal(documentId)).fetchAny().into(VTDocument.class);
		} catch (Exception e) {
			// The failure is logged and rethrown unchanged; the finally still closes the
			// connection under autoCommit.
			log.error(CommonUtils.getStackTrace(e));
			throw e;

		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public Folder getFolder(int folderId) throws SQLException {
		try {
			this.con = getDatabaseConnection();

			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);

			// fetchOne expects at most one row; jOOQ throws if the id matches several.
			FoldersRecord fr = dslContext.selectFrom(FOLDERS).where(FOLDERS.ID.equal(folderId)).fetchOne();

			return fr.into(Folder.class);
		} catch (Exception e) {
			log.debug("Error fetching folder record", e);
			throw e;

		} finally {

			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public VTDocument getDocument(int workspaceId, int folderId, String documentName) throws SQLException {

		try {
			this.con = getDatabaseConnection();

			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);

			List<VTDocument> documents = dslContext.selectFrom(DOCUMENTS)
					.where(DOCUMENTS.WORKSPACE_ID.equal(workspaceId).and(DOCUMENTS.FOLDER_ID.equal(folderId)).and(DOCUMENTS.NAME.equal(documentName)))
					.fetch().into(VTDocument.class);

			// A missing name gives null rather than an exception; when several documents share the
			// name in that workspace and folder, the first row returned is used, in no fixed
			// order.
			if (documents == null || documents.isEmpty())
				return null;

			return documents.get(0);
		} finally {

			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public void updateFolder(Folder folder) throws SQLException {
		try {
			// getConfiguration opens or reuses this.con, so the finally below closes the same
			// connection the jOOQ DAO used for its update by primary key.
			FoldersDao dao = new FoldersDao(getConfiguration());
			dao.update(folder);
		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public void updateDocument(VTDocument document) throws SQLException {
		try {
			DocumentsDao dao = new DocumentsDao(getConfiguration());
			dao.update(document);
		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public List<VTDocument> getDocumentsInFolder(int folderId) throws SQLException {
		try {
			this.con = getDatabaseConnection();
			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);
			// Ordered by DOCUMENTS.POSITION so callers get the documents in their stored sequence.
			return dslContext.selectFrom(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.equal(folderId)).orderBy(DOCUMENTS.POSITION).fetch()
					.into(VTDocument.class);
		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	@Deprecated
	public List<Folder> getSubFolders(int folderId) throws SQLException {
		try {
			this.con = getDatabaseConnection();

			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);

			// Sorting on lower(name) makes the order case-insensitive, e.g. "alpha" comes before
			// "Beta".
			return dslContext.selectFrom(FOLDERS).where(FOLDERS.PARENT_ID.eq(folderId)).orderBy(FOLDERS.NAME.lower().asc()).fetch().into(Folder.class);
		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * Runs on the caller's connection and leaves committing to the caller; the connection is
	 * closed only if it is itself in auto-commit mode.
	 */
	public void deleteFolderExternalTX(int folderId, Connection con) throws SQLException {
		deleteFolder(folderId, con); // don't commit
	}

	private void deleteFolder(int folderId, Connection con) throws SQLException {
		try {
			DSLContext dslContext = DSL.using(con, SQLDialect.POSTGRES);

			// Delegates the deletion to the database routine Routines.deleteFolder within the
			// transaction of con.
			Routines.deleteFolder(dslContext.configuration(), folderId);

		} finally {
			// Uses the connection's own auto-commit flag rather than the field, since con may
			// belong to another caller.
			closeDatabaseConnectionOnAutoCommit(con.getAutoCommit(), con);
		}
	}

	@Deprecated
	public void deleteFolder(int folderId) throws SQLException {
		try {
			// this.con goes to the private overload, which may already close it; closing an
			// already closed JDBC connection again in the finally below has no effect.
			this.con = getDatabaseConnection();
			deleteFolder(folderId, this.con);
		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}

	}

	/**
	 * @param documentId
	 * @param con
	 * @param folderId - If you don't care which Schema/folderId, then pass in 0
	 * @throws SQLException
	 */
	public void deleteDocumentExternalTX(int documentId, Connection con, int folderId) throws SQLException {
		// Commits nothing itself, so the document row and its phrase, group and bigfile rows
		// disappear together when the caller commits.
		deleteDocument(documentId, con, folderId); // don't commit
	}

	private void deleteDocument(int documentId, Connection con, int folderId) throws SQLException {

		// The documents row is deleted first, through the connection's search_path as it stands,
		// before search_path is switched below.
		DocumentsDao dao = new DocumentsDao(getConfiguration(con));
		dao.deleteById(documentId);

		/*
		 * Now delete all the other references to the document
		 */
		try (Statement stmt = con.createStatement()) {
			// Pointing search_path at folder<folderId> makes the unqualified noun_phrase,
			// doc_noun_group and bigfile deletes below hit that folder's schema; passing 0 targets
			// folder0. The setting stays on the caller's connection afterwards.
			stmt.executeUpdate("SET search_path to  folder" + folderId + ", public");
		}

		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from noun_phrase where doc_id=?");
			stmt.setInt(1, documentId);
			stmt.executeUpdate();

			stmt = con.prepareStatement("delete from doc_noun_group where doc_id=?");
			stmt.setInt(1, documentId);
			stmt.executeUpdate();

			// bigfile rows use the document id as their own id.
			stmt = con.prepareStatement("delete from bigfile where id=?");
			stmt.setInt(1, documentId);
			stmt.executeUpdate();
		} finally {
			DbUtils.closeQuietly(stmt);
		}
	}

	public void deleteNounPhrases(int docId) throws SQLException {

		// Runs in the schema of the instance's current folderId; a failure is rethrown as a new
		// SQLException carrying only the document id, with the original logged.
		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from noun_phrase where doc_id=?");
			stmt.setInt(1, docId);
			stmt.executeUpdate();

			stmt = con.prepareStatement("delete from doc_noun_group where doc_id=?");
			stmt.setInt(1, docId);
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException("Error deleting nounPhrases for doc " + docId);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * Static, so they accumulate milliseconds across all instances and calls until resetTimers;
	 * they are updated without synchronisation.
	 */
	public static long npInsertTime = 0, nounInsertTime = 0, getNGTime = 0, ngInsertTime = 0, npUpdateTime = 0;

	public void resetTimers() {
		npInsertTime = nounInsertTime = getNGTime = ngInsertTime = npUpdateTime = 0;
	}

	public void printTimers() {
		log.info("npInsertTime: {}", npInsertTime);
		log.info("nounInsertTime: {}", nounInsertTime);
		log.info("getNGTime: {}", getNGTime);
		log.info("ngInsertTime: {}", ngInsertTime);
		log.info("npUpdateTime: {}", npUpdateTime);

		// The total is the plain sum of the five counters, e.g. 120 + 30 + 0 + 45 + 0 gives 195
		// ms.
		log.info("Total time to insert noun phrases: {}", (npInsertTime + nounInsertTime + getNGTime + ngInsertTime + npUpdateTime));
	}

	// nouns/nounPhraseIds should be List[[id, noun1], [id, noun2]]
	public void addNouns(List<Object[]> nouns) throws SQLException {
		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			long startTime = Calendar.getInstance().getTimeInMillis();

			// An empty list skips the statement entirely but still adds the elapsed time to
			// nounInsertTime.
			if (!nouns.isEmpty()) {
				// The first column takes its DEFAULT, so values bind by column position: noun
				// phrase id then noun. Each element must be an Integer then a String, or the casts
				// below throw ClassCastException.
				stmt = this.con.prepareStatement("insert into noun VALUES(DEFAULT, ?, ?)");
				for (Object[] nounInfo : nouns) {
					int nounPhraseId = (int) nounInfo[0];
					String noun = (String) nounInfo[1];
					stmt.setInt(1, nounPhraseId);
					stmt.setString(2, noun);
					stmt.addBatch();
				}
				// All rows reach the database in one batch on one connection.
				stmt.executeBatch();

			}
			nounInsertTime += Calendar.getInstance().getTimeInMillis() - startTime;
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * Chooses the target table in addGroups: Document writes doc_noun_group, Folder writes
	 * folder_noun_group.
	 */
	public enum NounGroupType {
		Document, Folder
	}

	/**
	 * Adds to the document or folder noun group table, based on the noun group origin type.
	 *
	 * @param groups
	 * @param parentId
	 * @param type
	 *
	 * @throws SQLException
	 */
	public void addGroups(HashMultimap<String, Integer> groups, int parentId, NounGroupType type) throws SQLException {

		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			String nounGroupTable = type == NounGroupType.Document ? "doc_noun_group" : "folder_noun_group";
			// An empty multimap writes nothing and leaves ngInsertTime unchanged.
			if (groups.size() > 0) {
				long startTime = Calendar.getInstance().getTimeInMillis();

				// Values are positional after a DEFAULT first column: group name, parentId, noun
				// phrase id. For groups {"Bank" -> [3, 7]} and parentId 12 the batch holds
				// ("Bank", 12, 3) and ("Bank", 12, 7).
				stmt = this.con.prepareStatement("insert into " + nounGroupTable + " VALUES(DEFAULT, ?, ?, ?)");
				for (Map.Entry<String, Collection<Integer>> groupList : groups.asMap().entrySet()) {
					for (Integer nounPhraseId : groupList.getValue()) {
						stmt.setString(1, groupList.getKey());
						stmt.setInt(2, parentId);
						stmt.setInt(3, nounPhraseId);
						stmt.addBatch();
					}

				}
				stmt.executeBatch();
				ngInsertTime += Calendar.getInstance().getTimeInMillis() - startTime;

			}
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);

			DbUtils.closeQuietly(stmt);
		}

	}

	public void addFolderCanonicalTerms(Map<String, String> canonicalTerms) throws SQLException {
		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			// An empty map returns without touching the table, so existing canonical terms are
			// kept; a non-empty map replaces the whole table.
			if (canonicalTerms.size() > 0) {
				long startTime = Calendar.getInstance().getTimeInMillis();
				List<Object[]> termsBatched = new ArrayList<>();
				for (Map.Entry<String, String> entry : canonicalTerms.entrySet()) {
					termsBatched.add(new Object[]{entry.getKey(), entry.getValue()});
				}

				// Truncate then insert makes this a full replacement; with autoCommit true the
				// truncate commits on its own before the inserts run.
				stmt = this.con.prepareStatement("truncate table folder_canonical_term");
				stmt.executeUpdate();

				// Each entry becomes (DEFAULT, key, value) by column position;
				// updateDocSetTermFrequencies passes the lower-case phrase as key and its
				// preferred spelling as value.
				stmt = this.con.prepareStatement("insert into folder_canonical_term  VALUES(DEFAULT, ?, ?)");
				for (Object[] termsBatch : termsBatched) {
					stmt.setString(1, termsBatch[0].toString());
					stmt.setString(2, termsBatch[1].toString());

					stmt.addBatch();
				}
				stmt.executeBatch();

				//update statistics so that the index is used
				stmt = this.con.prepareStatement("ANALYZE folder_canonical_term");
				stmt.executeUpdate();

				log.info("Java - update folder_canonical terms {}", (Calendar.getInstance().getTimeInMillis() - startTime));

			}
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}

	}

	/**
	 * @param nounsWithInfo takes in a list of nouns with extra info and adds them into noun_phrase table
	 *                      return list of nounPhrase ids added
	 *
	 * @throws SQLException
	 */
	public List<Integer> addNounPhrasesBatch(List<Object[]> nounsWithInfo) throws SQLException {
		long startTime = Calendar.getInstance().getTimeInMillis();
		con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {

			// RETURN_GENERATED_KEYS makes the driver hand back the new rows' keys, read below by
			// the column name id.
			stmt = con.prepareStatement("insert into noun_phrase" + "(doc_id, concept, occurrences" + ", lower_concept)" + " VALUES(?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);

			for (Object[] nounInfo : nounsWithInfo) {
				// Each element is [doc id Integer, phrase String, occurrences Integer]; other
				// types fail the casts.
				int docId = (int) nounInfo[0];
				String nounPhrase = (String) nounInfo[1];
				int occurrences = (int) nounInfo[2];

				stmt.setInt(1, docId);
				stmt.setString(2, nounPhrase);
				stmt.setInt(3, occurrences);
				// lower_concept is the Java toLowerCase of the phrase in the default locale, e.g.
				// "Central Bank" stores "central bank"; the folder queries join and filter on this
				// column.
				stmt.setString(4, nounPhrase.toLowerCase());
				stmt.addBatch();

			}
			stmt.executeBatch();
			List<Integer> ids = new ArrayList<>();

			// One id is collected per row the key result set returns after the batch; an empty
			// input list yields an empty id list.
			try (ResultSet rs = stmt.getGeneratedKeys()) {
				while (rs.next()) {
					ids.add(rs.getInt("id"));
				}
			}
			return ids;
		} finally {
			// The connection is closed before the statement, and npInsertTime is updated even when
			// the insert fails.
			closeDatabaseConnectionOnAutoCommit(autoCommit, con);
			DbUtils.closeQuietly(stmt);
			npInsertTime += Calendar.getInstance().getTimeInMillis() - startTime;

		}

	}

	/**
	 * Deletes all folder noun groups of the given folder.
	 *
	 * @param folderId
	 *
	 * @throws SQLException
	 */
	public void deleteFolderNounPhraseGroups(int folderId) throws SQLException {

		// Also retargets the instance: folderId stays set for later calls, and
		// getDatabaseConnection switches search_path to this folder even on a reused connection.
		this.folderId = folderId;

		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			// Clears every row of folder_noun_group in that folder's schema; with autoCommit false
			// rollBackChanges can still undo it.
			stmt = this.con.prepareStatement("truncate folder_noun_group");
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * With autoCommit false the connection stays open, so changes from several calls commit or
	 * roll back together via commitChanges or rollBackChanges.
	 */
	private void closeDatabaseConnectionOnAutoCommit(boolean autoCommit, Connection con) {
		if (autoCommit) {
			DbUtils.closeQuietly(con);
		}
	}

	public List<Object[]> getTermsAndNouns(int folderId) throws SQLException {
		// Sets the folder for this and later calls on the instance.
		this.folderId = folderId;
		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each row is [noun phrase id, concept, occurrences, java.sql.Array of its noun
			// strings]; the ARRAY subquery yields an empty array for a phrase with no nouns, and
			// updateDocSetTermFrequencies unpacks exactly this layout.
			stmt = con.prepareStatement(
					"select np.id, concept, occurrences, array(select noun from noun where noun_phrase_id=np.id) as nouns from noun_phrase np ");

			rs = stmt.executeQuery();
			return resultSetToListOfObjectArrays(rs);
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	public List<Object[]> getDocumentGroups(Connection externalConnection, int documentId, String[] filter, String sort) throws SQLException {

		// Only whether externalConnection is null matters: the queries always run on this.con,
		// which is the connection getDocumentTerms passes in.
		if (externalConnection == null) {
			con = getDatabaseConnection();
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			List<String> filterArgs = new ArrayList<>();
			// The document id is the first bind argument, matching np.doc_id=?, and filter
			// arguments are appended after it in placeholder order.
			filterArgs.add(String.valueOf(documentId));
			String filterSql = getFilterSqlAndArgs(filter, filterArgs);

			// Temporary tables live for the database session, so a groups table left by an earlier
			// call on the same connection is dropped before it is rebuilt.
			stmt = con.prepareStatement("DROP TABLE IF EXISTS groups");
			stmt.executeUpdate();

			// One row per doc_noun_group id and group name: group_total sums occurrences,
			// group_count counts distinct lower-case concepts, and group_sort equals group_total
			// except for the empty group name, which gets -1. E.g. "Bank" totalling 9 and ""
			// totalling 20 give group_sort 9 and -1, so the empty group sorts last.
			stmt = prepare(con,
					"create temporary table groups as select d.id, group_name, sum(occurrences) as group_total, CASE WHEN group_name='' THEN -1 "
							+ "ELSE sum(occurrences) END as group_sort, count(distinct(lower_concept)) as group_count from doc_noun_group"
							+ " d inner join noun_phrase np on(np.id=d.noun_phrase_id"
							+ ") " + "where np.doc_id=? " + filterSql + "group by d.id, group_name order by group_count desc, group_name", filterArgs);
			stmt.executeUpdate();

			// The index on id and the ANALYZE serve the join np.doc_noun_group_id=g.id in
			// getDocumentTerms.
			stmt = con.prepareStatement("CREATE INDEX group_idx ON groups USING btree(id )");
			stmt.executeUpdate();

			//update statistics so that the index is used
			stmt = con.prepareStatement("ANALYZE groups");
			stmt.executeUpdate();

			// A caller sort clause goes first with the group ordering as tiebreak; a null sort
			// leaves only group_sort desc, group_name.
			sort = sort != null ? sort + ", " : "";

			stmt = con.prepareStatement("select group_name, group_total, group_count from groups order by " + sort + " group_sort desc, group_name");
			rs = stmt.executeQuery();
			return resultSetToListOfObjectArrays(rs);
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
			// Closes only a connection this method opened itself, so the groups table survives for
			// a caller that passed a connection in.
			closeDatabaseConnectionOnAutoCommit((externalConnection == null && this.autoCommit), this.con);
		}
	}

	public String getFilterSqlAndArgs(String[] filter, List<String> filterArgs) {
		// Passes a null folder id, which the folder-scoped filters concatenate into their SQL.
		return getFilterSqlAndArgs(filter, filterArgs, null);
	}

	/**
	 * Builds the extra SQL conditions for the given "Type=data" filters and appends any bind arguments to filterArgs.
	 *
	 * @param filter
	 *
	 * @return
	 */
	public String getFilterSqlAndArgs(String[] filter, List<String> filterArgs, Integer folderId) {

		StringBuilder filterSql = new StringBuilder();
		if (filter == null) return "";
		for (int i = 0; i < filter.length; i++) {

			// Splitting at the first = only keeps any later = in the data, e.g. "GroupFilter=a=b"
			// has data "a=b"; entries without = are skipped.
			String[] filterParts = filter[i].split("=", 2);

			if (filterParts.length > 1) {
				String filterType = filterParts[0];
				String filterData = filterParts[1];

				// Case-insensitive substring match: "ConceptFilter=Bank" adds " and lower(concept)
				// like ? " and the argument "%bank%".
				if (filterType != null && filterType.equals("ConceptFilter") && filterData != null && !filterData.isEmpty()) {
					filterSql.append(" and lower(concept) like ? ");
					filterArgs.add("%" + filterData.toLowerCase() + "%");
				} else if (filterType != null && filterType.equals("UniqueToDocument") && filterData != null && !filterData.isEmpty()) {
					// Integer.parseInt throws NumberFormatException on non-numeric data. The
					// condition keeps phrases of that document whose lower_concept occurs in no
					// other document of the folder.
					int doc = Integer.parseInt(filterData);
					filterSql.append(
							" and doc_id=" + doc + " and np.lower_concept not in (select lower_concept from noun_phrase as np inner join "
									+ "documents on (documents.id=np.doc_id) where not (doc_id=" + doc + ") and documents.folder_id="
									+ folderId + ") ");
				} else if (filterType != null && filterType.equals("OneDocument") && filterData != null && !filterData.isEmpty()) {
					// Keeps phrases of any document whose lower_concept also occurs in the given
					// document of the folder; unlike UniqueToDocument it does not restrict doc_id.
					int doc = Integer.parseInt(filterData);
					filterSql.append(
							" and np.lower_concept in (select lower_concept from noun_phrase as np inner join documents on (documents"
									+ ".id=np.doc_id) where  (doc_id=" + doc + ") and documents.folder_id=" + folderId + ") ");
				}
				// only retures records where the lower_concept count equals the count of all of the lower_concept
				// which in affect means that the lower concept appears in each record
				else if (filterType != null && filterType.equals("CommonToAllDocuments")) {
					// Ignores the data part, so "CommonToAllDocuments=" is enough, which
					// getFolderTerms relies on. The row count per lower_concept across the folder
					// must equal the folder's document count, e.g. 4 for a folder of 4 documents.
					filterSql.append(
							" and np.lower_concept in (select lower_concept from noun_phrase as np inner join documents on (documents"
									+ ".id=np.doc_id) where documents.folder_id=" + folderId + " group by lower_concept having count(lower_concept)=" + ""
									+ "(select count(id) from documents where documents.folder_id=" + folderId
									+ ") ) ");
				} else if (filterType != null && filterType.equals("AcronymFilter")) {
					// matches uppercase only strings (not dates), upper case mixed words and compound/hypenated words
					filterSql.append(" and concept ~ $$(^[A-Z]+$)|(^[A-Z]+[^\\s][A-Z]+(s|\\'s|es)?$)$$ ");

				} else if (filterType != null && filterType.equals("GroupFilter")) {
					// The data binds as a parameter and, unlike the other typed filters, may be
					// empty; unknown filter types add nothing.
					filterSql.append(" and group_name = ? ");
					filterArgs.add(filterData);
				}

			}
		}
		// Every condition starts with " and", so callers append the result directly after their
		// WHERE clause.
		return filterSql.toString();
	}

	public AbstractMap.SimpleEntry<Long[], List<Object[]>> getDocumentTerms(int docId, long offset, int limit, String[] filter, String sort)
			throws SQLException {
		con = getDatabaseConnection();
		List<Object[]> terms = null;
		// Three counts: total, common and unique; for a single document all three are set to the
		// total.
		Long[] counts = new Long[3];
		Long totalCount = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			List<String> filterArgs = new ArrayList<>();
			filterArgs.add(String.valueOf(docId));
			String filterSql = getFilterSqlAndArgs(filter, filterArgs);

			// -1 means no limit and becomes " LIMIT ALL"; otherwise e.g. 50 gives " LIMIT 50".
			String limitSql = " LIMIT " + String.valueOf(limit == -1 ? "ALL" : limit);

			// Builds the session groups table with the same filter on this same connection; the
			// queries below join it, so it must run first.
			getDocumentGroups(con, docId, filter, null);

			// Joins on np.doc_noun_group_id, a column of noun_phrase, to attach each phrase's
			// group totals and sort key.
			String joinWhereSql = "inner join groups g on(np.doc_noun_group_id=g.id"
					+ ") where np.doc_id=? " + filterSql;

			stmt = prepare(con, "select count(np.id) from noun_phrase np " + joinWhereSql, filterArgs);
			rs = stmt.executeQuery();
			rs.next();
			totalCount = rs.getLong(1);

			// The offset goes last because the OFFSET ? placeholder follows all filter
			// placeholders; like the others it is bound as a string for the database to type.
			filterArgs.add(String.valueOf(offset));
			sort = sort != null ? sort + ", " : "";
			// Rows come back as [concept, lower_concept, occurrences, group_name, group_count];
			// the ::bigint cast makes occurrences a Long, which resultSetToObjectArray accepts.
			stmt = prepare(con,
					"select concept, lower_concept, " + " occurrences::bigint," + " group_name," + " group_count" + " from noun_phrase np "
							+ joinWhereSql + "order by " + sort + " group_sort desc, group_name, occurrences desc, concept OFFSET ? " + limitSql, filterArgs);

			rs = stmt.executeQuery();
			terms = resultSetToListOfObjectArrays(rs);

			counts[0] = totalCount;
			counts[1] = totalCount;
			counts[2] = totalCount;   // as there is only one doc, total should = unique
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}

		return new AbstractMap.SimpleEntry<>(counts, terms);
	}

	public Object[] getDocumentTermCountMinMax(int docId) throws SQLException {
		con = getDatabaseConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select min(occurrences), max(occurrences) " + "from noun_phrase np where np.doc_id=?");
			stmt.setInt(1, docId);

			rs = stmt.executeQuery();
			// The aggregate always returns exactly one row, with two nulls when the document has
			// no phrases, so rs.next() always finds a row.
			rs.next();
			return resultSetToObjectArray(rs);
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException("Error getting nounPhrase MinMax");
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * Return the occurrence count for all the groups for a folder. Filter can be included to reduce the groups to those we're interested in.
	 *
	 * @param externalConnection
	 * @param folderId
	 * @param filter
	 * @param sort
	 *
	 * @return
	 *
	 * @throws SQLException
	 */
	public List<Object[]> getFolderGroups(Connection externalConnection, int folderId, String[] filter, String sort) throws SQLException {

		if (externalConnection == null) {
			// As in getDocumentGroups, a non-null externalConnection only stops this method from
			// opening and closing a connection; the work runs on this.con.
			con = getDatabaseConnection();
		}
		List<Object[]> groups = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<String> filterArgs = new ArrayList<>();
			// The folder id is the first argument for documents.folder_id=?, and the folder-scoped
			// filters get it concatenated in.
			filterArgs.add(String.valueOf(folderId));
			String filterSql = getFilterSqlAndArgs(filter, filterArgs, folderId);

			long startTime = Calendar.getInstance().getTimeInMillis();

			stmt = con.prepareStatement("DROP TABLE IF EXISTS groups");
			stmt.executeUpdate();

			// Same aggregation as getDocumentGroups but per folder_noun_group id across all
			// documents of the folder; the temp table is built unordered and the final select
			// supplies the order.
			stmt = prepare(con,
					"create temporary table groups as select fng.id, group_name, sum(occurrences) as group_total, CASE WHEN group_name='' THEN" + " -1"
							+ " ELSE sum(occurrences) END as group_sort, count(distinct(lower_concept)) as group_count from folder_noun_group"
							+ " fng " + "inner join noun_phrase as np on(np.id=fng.noun_phrase_id)" + " inner join documents on (documents.id=np.doc_id) "
							+ "where documents.folder_id=? "
							+ filterSql + "group by fng.id, group_name", filterArgs);
			stmt.executeUpdate();

			stmt = con.prepareStatement("CREATE INDEX group_idx ON groups USING btree(id )");
			stmt.executeUpdate();

			//update statistics so that the index is used
			stmt = con.prepareStatement("ANALYZE groups");
			stmt.executeUpdate();

			sort = sort != null ? sort + ", " : "";
			stmt = con.prepareStatement("select group_name, group_total, group_count from groups order by " + sort + " group_sort desc, group_name");
			rs = stmt.executeQuery();
			groups = resultSetToListOfObjectArrays(rs);
			log.info("DB query getFolderGroups : {}", Calendar.getInstance().getTimeInMillis() - startTime);
			return groups;

		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			// Unlike most methods here it rethrows the original exception rather than a new
			// generic one.
			throw e;

		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
			closeDatabaseConnectionOnAutoCommit((externalConnection == null && this.autoCommit), this.con);
		}
	}

	public Object[] getFolderTermCountMinMax(int folderId) throws SQLException {
		// Sets folderId for later calls; min and max run over every noun_phrase row in the folder
		// schema, without filtering by document, and always yield one row.
		this.folderId = folderId;
		con = getDatabaseConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long startTime = Calendar.getInstance().getTimeInMillis();

			stmt = con.prepareStatement("select min(occurrences), max(occurrences) from noun_phrase np");
			rs = stmt.executeQuery();

			log.info("DB query getFolderTermCountMinMax : {}", Calendar.getInstance().getTimeInMillis() - startTime);

			rs.next();
			return resultSetToObjectArray(rs);
		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException("Error getting nounPhrase MinMax");
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * Get a list of terms (paged) for the folder and a list of the "doc-occurrence" for the term. Used to populate the term cloud. Filter can be included to reduce the terms to those we're
	 * interested in.
	 *
	 * @param folderId
	 * @param offset
	 * @param limit
	 * @param filter
	 * @param sort
	 *
	 * @return
	 *
	 * @throws SQLException
	 */
	public AbstractMap.SimpleEntry<Long[], List<Object[]>> getFolderTerms(int folderId, long offset, int limit, String[] filter, String sort)
			throws SQLException {
		con = getDatabaseConnection();
		List<Object[]> terms = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Long totalCount = null;
		// Stay -1 when their queries do not run: common when filter is null, unique when no filter
		// entry starts with OneDocument.
		Long totalCommonCount = -1L;
		Long[] counts = new Long[3];
		try {
			List<String> filterArgs = new ArrayList<>();
			filterArgs.add(String.valueOf(folderId));
			String filterSql = getFilterSqlAndArgs(filter, filterArgs, folderId);

			String limitSql = " LIMIT " + String.valueOf(limit == -1 ? "ALL" : limit);

			Long totalUniqueCount = -1L;

			// Rebuilds the session groups table for this folder and filter on the same connection;
			// folder_terms below joins it, so the order matters.
			getFolderGroups(con, folderId, filter, null);

			long startTime = Calendar.getInstance().getTimeInMillis();

			stmt = con.prepareStatement("DROP TABLE IF EXISTS folder_terms");
			stmt.executeUpdate();

			// Joins each phrase of the folder to its folder group and its canonical spelling; the
			// inner join drops phrases with no folder_canonical_term row, so
			// updateDocSetTermFrequencies must have filled that table first.
			stmt = prepare(con,
					"create temporary table folder_terms as select np.doc_id, np.concept, np.lower_concept, canonical_concept, "
							+ "occurrences, group_name, group_count, group_sort from noun_phrase"
							+ " np " + "inner join groups g on(np.folder_noun_group_id=g.id) "
							+ "inner join folder_canonical_term on (folder_canonical_term.lower_concept"
							+ " = np.lower_concept) " + "inner join documents on (documents.id=np.doc_id"
							+ ")" + " where documents.folder_id=? " + filterSql, filterArgs);

			stmt.executeUpdate();

			stmt = con.prepareStatement("CREATE INDEX folder_terms_idx ON folder_terms USING btree(canonical_concept)");
			stmt.executeUpdate();

			//update statistics so that the index is used
			stmt = con.prepareStatement("ANALYZE folder_terms");
			stmt.executeUpdate();

			log.info("DB query getFolderTerms - temp table folder_terms : {}", Calendar.getInstance().getTimeInMillis() - startTime);

			//get total count
			startTime = Calendar.getInstance().getTimeInMillis();
			// Counts distinct canonical concepts, e.g. phrases "Bank", "bank" and "BANK" share one
			// lower_concept and one canonical form and count once.
			stmt = con.prepareStatement(
					"select count(canonical_concept) from ( " + "select distinct on(canonical_concept"
							+ ") canonical_concept from folder_terms group by canonical_concept"
							+ " ) unique_concepts ");
			rs = stmt.executeQuery();

			rs.next();
			totalCount = rs.getLong(1);
			log.info("DB query getFolderTerms - total count : {}", Calendar.getInstance().getTimeInMillis() - startTime);

			startTime = Calendar.getInstance().getTimeInMillis();
			//only common terms across all docs - runs the common all docs query with filter and adds that to the original
			// filter
			//to find the intersection of the terms - put in the doc-occurrence info and get those back
			if (filter != null) {
				// A fresh argument list, since the earlier one already holds the first filter's
				// arguments.
				filterArgs = new ArrayList<>();
				filterArgs.add(String.valueOf(folderId));
				// A copy with "CommonToAllDocuments=" appended intersects the caller's filter with
				// the common-to-all condition; the caller's array is left unchanged.
				String[] matchAllFilter = Arrays.copyOf(filter, filter.length + 1);
				matchAllFilter[matchAllFilter.length - 1] = "CommonToAllDocuments" + "=";
				String filterCommonSql = getFilterSqlAndArgs(matchAllFilter, filterArgs, folderId);

				stmt = con.prepareStatement("DROP TABLE IF EXISTS folder_common_to_all_terms");
				stmt.executeUpdate();

				stmt = prepare(con,
						"create temporary table folder_common_to_all_terms as select np.doc_id, np.concept, np."
								+ "lower_concept, canonical_concept, " + "occurrences, group_name, group_count, group_sort from "
								+ "noun_phrase np " + "inner join groups g on(np.folder_noun_group_id=g.id) "
								+ "inner join folder_canonical_term on (folder_canonical_term."
								+ "lower_concept" + " = np.lower_concept) " + "inner join documents on (documents.id=np."
								+ "doc_id)" + " where documents.folder_id=? " + filterCommonSql, filterArgs);

				stmt.executeUpdate();

				stmt = con.prepareStatement("CREATE INDEX folder_common_to_all_terms_idx ON folder_common_to_all_terms USING btree(canonical_concept)");
				stmt.executeUpdate();

				//update statistics so that the index is used
				stmt = con.prepareStatement("ANALYZE folder_common_to_all_terms");
				stmt.executeUpdate();
				log.info("DB query getFolderTerms - common - temp table folder_terms : {}", Calendar.getInstance().getTimeInMillis() - startTime);

				//get total count
				startTime = Calendar.getInstance().getTimeInMillis();
				stmt = con.prepareStatement(
						"select count(canonical_concept) from ( " + "select distinct on(canonical_concept"
								+ ") canonical_concept from folder_common_to_all_terms group by "
								+ "canonical_concept ) unique_concepts ");
				rs = stmt.executeQuery();

				rs.next();
				totalCommonCount = rs.getLong(1);
				log.info("DB query getFolderTerms - count total terms : {}", (Calendar.getInstance().getTimeInMillis() - startTime));

				// Only the first OneDocument entry is used: it is swapped for UniqueToDocument
				// with the same document id, e.g. "OneDocument=12" becomes "UniqueToDocument=12",
				// and its distinct canonical concepts become the unique count.
				for (int i = 0; i < filter.length; i++) {

					String filterText = filter[i];
					if (filterText.startsWith("OneDocument")) {
						//get total unique count
						filterArgs = new ArrayList<>();
						filterArgs.add(String.valueOf(folderId));
						String[] uniqueFilter = Arrays.copyOf(filter, filter.length);
						uniqueFilter[i] = uniqueFilter[i].replaceFirst("OneDocument", "UniqueToDocument");
						String filterUniqueSql = getFilterSqlAndArgs(uniqueFilter, filterArgs, folderId);

						stmt = con.prepareStatement("DROP TABLE IF EXISTS folder_unique_to_one_terms");
						stmt.executeUpdate();

						stmt = prepare(con,
								"create temporary table folder_unique_to_one_terms as select np.doc_id, np.concept, np."
										+ "lower_concept, canonical_concept, " + "occurrences, group_name, group_count, "
										+ "group_sort from noun_phrase np " + "inner join groups g on(np."
										+ "folder_noun_group_id=g.id) " + "inner join folder_canonical_term"
										+ " on (folder_canonical_term." + "lower_concept" + " = np.lower_concept) " + "inner join "
										+ "documents on (documents.id=np.doc_id)" + " where "
										+ "documents.folder_id=? " + filterUniqueSql, filterArgs);

						stmt.executeUpdate();

						stmt = con.prepareStatement("CREATE INDEX folder_unique_to_one_terms_idx ON folder_unique_to_one_terms USING btree(canonical_concept)");
						stmt.executeUpdate();

						//update statistics so that the index is used
						stmt = con.prepareStatement("ANALYZE folder_unique_to_one_terms");
						stmt.executeUpdate();
						log.info("DB query getFolderTerms - unique - temp table folder_terms : {}", Calendar.getInstance().getTimeInMillis() - startTime);
						startTime = Calendar.getInstance().getTimeInMillis();
						stmt = con.prepareStatement(
								"select count(canonical_concept) from ( " + "select distinct on(canonical_concept"
										+ ") canonical_concept from folder_unique_to_one_terms group by "
										+ "canonical_concept ) unique_concepts ");
						rs = stmt.executeQuery();

						rs.next();
						totalUniqueCount = rs.getLong(1);
						log.info("DB query getFolderTerms - count unique terms : {}", Calendar.getInstance().getTimeInMillis() - startTime);
						break;

					}
				}
			}

			startTime = Calendar.getInstance().getTimeInMillis();
			sort = sort != null ? sort + ", " : "";
			// Sort columns name term fields, so the first occurrence of concept is renamed to the
			// outer query's column, e.g. "concept desc, " becomes "canonical_concept desc, ".
			sort = sort.replaceFirst("concept", "canonical_concept");

			// DISTINCT ON keeps one row per canonical concept after grouping by spelling and
			// group; the inner query has no ORDER BY, so which row is kept is not fixed. The
			// offset is the only bound argument because the filters were applied when folder_terms
			// was built.
			stmt = prepare(con,
					"select * from ( select distinct on(canonical_concept) canonical_concept, " + "lower_concept, sum(occurrences) as folder_count, " + "group_name"
							+ ", group_count, " + "group_sort, '{}'::text[] as docs from folder_terms " + "group by canonical_concept, lower_concept, group_name, "
							+ "group_sort, group_count) as folder_fellas " + "order by " + sort + " group_sort desc, group_name, folder_count desc, "
							+ "canonical_concept OFFSET ? " + limitSql, List.of(offset));
			rs = stmt.executeQuery();
			log.info("DB query getFolderTerms - get the terms (with limit) : {}", (Calendar.getInstance().getTimeInMillis() - startTime));

			//get each doc term count
			startTime = Calendar.getInstance().getTimeInMillis();
			ArrayList<String> docTermCounts = new ArrayList<>();
			terms = resultSetToListOfObjectArrays(rs);
			// One query per returned term collects, for its lower_concept, each document's id and
			// occurrences in document position order as "docId-occurrences", e.g. document 5 with
			// 3 occurrences gives "5-3".
			for (Object[] term : terms) {
				stmt = con.prepareStatement(
						"select np.doc_id, occurrences from noun_phrase"
								+ " as np" + " inner join documents on (documents.id=np.doc_id)"
								+ " where " + "np.lower_concept=? and np.doc_id=documents.id and documents.folder_id=? order by documents.position");
				stmt.setString(1, (String) term[1]);
				stmt.setInt(2, folderId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					docTermCounts.add(rs.getInt(1) + "-" + rs.getInt(2));
				}
				// The String[] replaces element 5 of the row; the list is then cleared so the next
				// term starts empty.
				term[5] = docTermCounts.toArray(new String[0]);
				docTermCounts.clear();
			}
			log.info("DB query getFolderTerms - get each doc terms : {}", (Calendar.getInstance().getTimeInMillis() - startTime));

			// Returned as [total distinct canonical concepts, common-to-all count, unique-to-one
			// count].
			counts[0] = totalCount;
			counts[1] = totalCommonCount;
			counts[2] = totalUniqueCount;

		} catch (SQLException e) {
			log.error(CommonUtils.getStackTrace(e));
			throw new SQLException(ERROR_ADDING_NOUN_PHRASE);
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
		return new AbstractMap.SimpleEntry<>(counts, terms);
	}

	/**
	 * Prepares the statement and binds the arguments to its parameters in order, leaving their
	 * types to the database (a number compared with an integer column binds as one).
	 */
	private static PreparedStatement prepare(Connection con, String sql, List<?> args) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			stmt.setObject(i + 1, args.get(i), Types.OTHER);
		}
		return stmt;
	}

	/**
	 * Reads from the cursor's current position to the end; an empty result gives an empty list.
	 */
	private List<Object[]> resultSetToListOfObjectArrays(ResultSet rs) throws SQLException {
		List<Object[]> listOfObjectArray = new ArrayList<>();
		while (rs.next()) {
			Object[] objectArray = resultSetToObjectArray(rs);
			listOfObjectArray.add(objectArray);
		}
		return listOfObjectArray;
	}

	/**
	 * Maps the current row only; Long, Integer, Double, Float, String, Date, java.sql.Array and
	 * null pass through, and any other type such as BigDecimal or Boolean throws SQLException, so
	 * queries here must yield those types (count, and sum over integer columns, give Long).
	 */
	private static Object[] resultSetToObjectArray(ResultSet rs) throws SQLException {
		int columnCount = rs.getMetaData().getColumnCount();
		Object[] objectArray = new Object[columnCount];

		for (int i = 1; i <= columnCount; i++) {
			Object value = rs.getObject(i);
			if (value == null || value instanceof Long || value instanceof Integer || value instanceof Double || value instanceof Float
					|| value instanceof String || value instanceof java.util.Date || value instanceof Array) {
				objectArray[i - 1] = value;
			} else {
				throw new SQLException("Unknown instance type when mapping parameters for Statement");
			}
		}
		return objectArray;
	}

	private Configuration getConfiguration() throws SQLException {
		// Opens or reuses this.con before wrapping it, so the caller's finally closes the same
		// connection the DAO used.
		this.con = getDatabaseConnection();

		DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);

		return dslContext.configuration();
	}

	private Configuration getConfiguration(Connection con) {
		DSLContext dslContext = DSL.using(con, SQLDialect.POSTGRES);
		return dslContext.configuration();

	}

	/**
	 * A fresh connection is returned without being stored in con; callers assign the result
	 * themselves.
	 */
	public Connection getDatabaseConnection() throws SQLException {

		// Reusing an open connection keeps its transaction and temporary tables, and the settings
		// below are reapplied so a changed folderId or autoCommit takes effect.
		if (this.con == null || this.con.isClosed()) {

			DataSource ds = (DataSource) ApplicationContextUtils.getApplicationContext().getBean("publicDataSource");
			Connection tmp = ds.getConnection();
			tmp.setAutoCommit(this.autoCommit);

			try (Statement stmt = tmp.createStatement()) {
				// -1 selects the public schema only; any other id, including 0, puts folder<id>
				// first, e.g. 7 gives "folder7, public".
				if (this.folderId != -1) {
					stmt.executeUpdate("SET search_path to  folder" + this.folderId + ", public");
				} else {
					stmt.executeUpdate("SET search_path to  public");
				}
			}

			return tmp;

		} else {
			this.con.setAutoCommit(this.autoCommit);

			try (Statement stmt = this.con.createStatement()) {
				if (this.folderId != -1) {
					stmt.executeUpdate("SET search_path to  folder" + this.folderId + ", public");
				} else {
					stmt.executeUpdate("SET search_path to public");
				}
			}

			return this.con;
		}
	}

	/**
	 * Commits whatever is pending on con and always closes it; a failing commit is rethrown with
	 * the cause attached.
	 */
	public void commitChanges() throws Exception {

		try {
			if (this.con != null) {
				this.con.commit();
			}
		} catch (Exception e) {
			throw new SQLException("Failed to commit changes", e);
		} finally {
			DbUtils.closeQuietly(this.con);
		}
	}

	public void rollBackChanges() {

		// Discards pending work on con and closes it, ending the transaction a run with autoCommit
		// false left open.
		DbUtils.rollbackAndCloseQuietly(this.con);
	}

	public void updateDocSetTermFrequencies(int folderId) throws TransformerFactoryConfigurationError, SQLException {
		this.folderId = folderId;

		// Top level for noun groups
		long startTime = Calendar.getInstance().getTimeInMillis();

		NounFrequencyList folderTerms = new NounFrequencyList();
		// Reads every phrase of the folder with its nouns, in the layout built by
		// getTermsAndNouns.
		List<Object[]> termsNouns = getTermsAndNouns(folderId);
		log.info("getTermsAndNouns: {}", Calendar.getInstance().getTimeInMillis() - startTime);

		for (Object[] termInfo : termsNouns) {
			int nounPhraseId = (int) termInfo[0];
			String term = (String) termInfo[1];
			int occurrences = (int) termInfo[2];
			// The fourth column is a java.sql.Array whose getArray gives the noun strings.
			List<String> nouns = Arrays.asList((String[]) ((Array) termInfo[3]).getArray());
			folderTerms.add(nounPhraseId, term, nouns, occurrences);
		}

		// We have (in memory) a list of objects that contains a nounPhrase and associated nouns and their types)
		startTime = Calendar.getInstance().getTimeInMillis();
		// Remove any existing noun phrase groups
		deleteFolderNounPhraseGroups(folderId);
		log.info("deleteFolderNounPhraseGroups: {}", Calendar.getInstance().getTimeInMillis() - startTime);

		startTime = Calendar.getInstance().getTimeInMillis();
		// HashMultimap keeps one copy of each (group, noun phrase id) pair, so an id reached twice
		// under one group is inserted once.
		HashMultimap<String, Integer> groups = HashMultimap.create();  // group (the noun type) to nounPhrase Ids

		HashMap<String, String> canonicalTermForms = new HashMap<>();
		long canonicalTime = 0, canonicalStartTime = 0;
		// Each phrase in folderTermInfo adds its nouns and noun phrase ids to the groups map
		List<NounFrequencyList.NounFrequencyInfo> folderTermInfo = folderTerms.getNounPhraseList();
		for (NounFrequencyList.NounFrequencyInfo nextPhrase : folderTermInfo) {
			List<String> groupList = nextPhrase.getNounsByMostPopularCase();
			for (String group : groupList) {
				// Each group name from getNounsByMostPopularCase is looked up lower-cased in
				// nounToNounPhrase, and every phrase id found joins that group.
				groups.putAll(group, nextPhrase.nounToNounPhrase.get(group.toLowerCase()));
			}

			canonicalStartTime = Calendar.getInstance().getTimeInMillis();
			// The first phrase seen for a lower-case form fixes its canonical spelling; later
			// phrases with the same lower-case form do not replace it.
			if (canonicalTermForms.get(nextPhrase.lowerNounPhrase) == null)
				canonicalTermForms.put(nextPhrase.lowerNounPhrase, nextPhrase.getNounPhraseByMostPopularCase());
			canonicalTime += Calendar.getInstance().getTimeInMillis() - canonicalStartTime;
		}

		// Inserts into folder_noun_group with the folder id as parent, after the truncate above
		// emptied it.
		addGroups(groups, folderId, NounGroupType.Folder);
		canonicalStartTime = Calendar.getInstance().getTimeInMillis();
		addFolderCanonicalTerms(canonicalTermForms);
		canonicalTime += Calendar.getInstance().getTimeInMillis() - canonicalStartTime;

		log.info("updateFolderNounPhraseGroup: {}", Calendar.getInstance().getTimeInMillis() - startTime);
		log.info("time to calculate canonical version: {}", canonicalTime);
		// Leaves the instance on the public schema, since setFolderUpdateDiscovery sets folderId
		// to -1 and does not restore it.
		setFolderUpdateDiscovery(folderId, false);
	}

	public void setFolderUpdateDiscovery(int folderId, boolean updateFolder) throws SQLException {
		// folders is reached through the public schema, so folderId is reset to -1 before
		// connecting; it stays -1 afterwards.
		this.folderId = -1;
		this.con = getDatabaseConnection();
		try {
			DSLContext dslContext = DSL.using(this.con, SQLDialect.POSTGRES);
			// Writes updateFolder into UPDATE_DISCOVERY of the folder's row.
			dslContext.update(FOLDERS).set(FOLDERS.UPDATE_DISCOVERY, updateFolder).where(FOLDERS.ID.eq(folderId)).execute();

		} finally {
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}

	}

	public void moveDocumentDiscoveryInfo(int newDocSetId, int oldDocSetId, int documentId) throws SQLException {

		// Every table name below is schema-qualified as folder<oldDocSetId> or
		// folder<newDocSetId>, so the move does not depend on the connection's search_path.
		this.con = getDatabaseConnection();
		PreparedStatement stmt = null;
		try {
			//copy the document's noun phrases into a temporary table
			stmt = this.con.prepareStatement("create temporary table folder" + newDocSetId + "newdocnoun_phrases as Select folder" + oldDocSetId
					+ ".noun_phrase.doc_id, concept, occurrences, lower_concept from folder" + oldDocSetId + ".noun_phrase where " + " folder" + oldDocSetId
					+ ".noun_phrase.doc_id=" + documentId);

			// The document's rows are copied into temporary tables before any deletion, and these
			// copies are what the inserts into the new schema read. Temp table names carry the
			// target folder id.
			stmt.executeUpdate();

			//getting all the new doc's nouns
			stmt = this.con.prepareStatement("create temporary table folder" + newDocSetId + "newdocnoun as Select folder" + oldDocSetId
					+ ".noun_phrase.doc_id, concept, noun from folder" + oldDocSetId + ".noun inner join  folder" + oldDocSetId + ".noun_phrase on " + "folder"
					+ oldDocSetId + ".noun.noun_phrase_id = folder" + oldDocSetId + ".noun_phrase.id where folder" + oldDocSetId + ".noun_phrase.doc_id = "
					+ documentId);

			stmt.executeUpdate();

			//get the new doc group info
			stmt = this.con.prepareStatement(
					"create temporary table folder" + newDocSetId + "newdocnoungroup as select dng.group_name, dng.doc_id, np.concept from folder"
							+ oldDocSetId + ".doc_noun_group dng inner join folder" + oldDocSetId + ".noun_phrase np on np.id = dng.noun_phrase_id " + "where "
							+ "np.doc_id=" + documentId);

			stmt.executeUpdate();

			//get the new doc group info (stored by folder)
			stmt = this.con.prepareStatement(
					"create temporary table folder" + newDocSetId + "newfoldernoungroup as select fng.group_name, np.concept from folder" + oldDocSetId
							+ ".folder_noun_group fng inner join folder" + oldDocSetId + ".noun_phrase np on np.id = fng.noun_phrase_id " + "where "
							+ "np.doc_id=" + documentId);

			stmt.executeUpdate();
			//move document noun phrases into new doc Set
			stmt = this.con.prepareStatement("insert into folder" + newDocSetId + ".noun_phrase " + "(doc_id, concept, occurrences, lower_concept)" + "select "
					+ "folder" + newDocSetId + "newdocnoun_phrases.doc_id, concept, occurrences, lower_concept from folder" + newDocSetId
					+ "newdocnoun_phrases");
			// Inserting lets the new schema assign fresh noun_phrase ids; the inserts that follow
			// find them again by doc_id and concept.
			stmt.executeUpdate();

			//move document nouns into the new doc set
			stmt = this.con.prepareStatement(
					"insert into folder" + newDocSetId + ".noun (noun_phrase_id, noun) select " + "folder" + newDocSetId + ".noun_phrase.id, noun " + "from folder"
							+ newDocSetId + "newdocnoun " + "inner join folder" + newDocSetId + ".noun_phrase on " + "folder" + newDocSetId + "newdocnoun.doc_id = "
							+ "folder" + newDocSetId + ".noun_phrase.doc_id and " + "folder" + newDocSetId + "newdocnoun.concept = " + "folder" + newDocSetId
							+ ".noun_phrase.concept");

			// Nouns are relinked by matching the copied doc_id and concept to the new noun_phrase
			// rows, since the old noun_phrase_id values belong to the old schema.
			stmt.executeUpdate();

			//move over the groups for the doc
			stmt = this.con.prepareStatement("insert into folder" + newDocSetId + ".doc_noun_group" + " (group_name, doc_id, noun_phrase_id)" + " select "
					+ "ndng.group_name , " + "np.doc_id, " + "np.id " + "from folder" + newDocSetId + "newdocnoungroup ndng " + "inner join folder" + newDocSetId
					+ ".noun_phrase np on " + "np.concept = ndng.concept and np.doc_id=" + documentId);

			stmt.executeUpdate();

			//move over the folder groups for the doc
			stmt = this.con.prepareStatement("insert into folder" + newDocSetId + ".folder_noun_group" + " (group_name, folder_id, noun_phrase_id)" + " select "
					+ "nfng.group_name , " + "(select folder_id from (values (" + newDocSetId + ")) s(folder_id)) , " + "np.id " + "from folder" + newDocSetId
					+ "newfoldernoungroup nfng " + "inner join folder" + newDocSetId + ".noun_phrase np on " + "np.concept = nfng.concept and "
					+ "np.doc_id=" + documentId);

			// The folder_id column is set to newDocSetId, the target folder.
			stmt.executeUpdate();

			//move over bigfile
			stmt = this.con.prepareStatement(
					"insert into folder" + newDocSetId + ".bigfile" + " (id, content)" + " select " + "id, " + "content " + "from folder" + oldDocSetId + ".bigfile"
							+ " where id = " + documentId);

			// bigfile keeps the document id as its id, so the content is copied unchanged and then
			// removed from the old schema.
			stmt.executeUpdate();
			//delete document from bigfile of old doc set
			stmt = this.con.prepareStatement("delete from folder" + oldDocSetId + ".bigfile where id = " + documentId);

			stmt.executeUpdate();
			//delete old doc set folder_noun_group
			stmt = this.con.prepareStatement(
					"delete from folder" + oldDocSetId + ".folder_noun_group where noun_phrase_id in ( " + "select id from folder" + oldDocSetId + ".noun_phrase "
							+ "where doc_id = " + documentId + ")");
			// Must run before the old noun_phrase rows are deleted, because it finds the group
			// rows through their noun_phrase ids.
			stmt.executeUpdate();
			//delete the old doc set noun phrases
			stmt = this.con.prepareStatement("delete from folder" + oldDocSetId + ".noun_phrase where doc_id = " + documentId);
			stmt.executeUpdate();
			//delete the old doc_noun_group
			stmt = this.con.prepareStatement("delete from folder" + oldDocSetId + ".doc_noun_group where doc_id = " + documentId);
			stmt.executeUpdate();

			stmt = this.con.prepareStatement("drop table folder" + newDocSetId + "newdocnoun_phrases");
			// The temporary tables are dropped explicitly so a later move into the same folder on
			// this session can create them again.
			stmt.executeUpdate();

			stmt = this.con.prepareStatement("drop table folder" + newDocSetId + "newdocnoun");
			stmt.executeUpdate();

			stmt = this.con.prepareStatement("drop table folder" + newDocSetId + "newdocnoungroup");
			stmt.executeUpdate();

			stmt = this.con.prepareStatement("drop table folder" + newDocSetId + "newfoldernoungroup");
			stmt.executeUpdate();

			stmt = this.con.prepareStatement("refresh materialized view folder" + newDocSetId + ".doc_group_view");
			// Refreshes doc_group_view in the target schema after its tables changed.
			stmt.executeUpdate();

		} finally {

			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(this.autoCommit, this.con);
		}
	}

	/**
	 * @return Returns "EN" if the language is unknown.
	 */
	@Deprecated
	public String getDocDetectedLanguage(int docId) throws SQLException {

		DocumentRepository documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
		String lang = documentRepository.getDocDetectedLanguage(docId);

		// Any case of "UNKNOWN" becomes "EN"; other language codes pass through unchanged.
		lang = lang.equalsIgnoreCase("UNKNOWN") ? "EN" : lang;

		return lang;
	}

	public void addNewDocNounGroup(List<Object[]> docNounBatch) {

		runQuery((connection, preparedStatement) -> {
			// Names its columns, so each element binds as [doc id, noun phrase id, group name]
			// whatever the table's column order.
			String insertNewNoun = "INSERT INTO doc_noun_group(doc_id, noun_phrase_id, group_name) VALUES (?,?,?)";

			try {
				preparedStatement = connection.prepareStatement(insertNewNoun);
				for (Object[] docNoun : docNounBatch) {
					preparedStatement.setInt(1, (int) docNoun[0]);
					preparedStatement.setInt(2, (int) docNoun[1]);
					preparedStatement.setString(3, (String) docNoun[2]);
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();

			} catch (SQLException e) {
				log.error(CommonUtils.getStackTrace(e));
				// The lambda cannot throw SQLException, so it is rethrown unchecked with the cause
				// kept.
				throw new IllegalStateException(ERROR_ADDING_NOUN_PHRASE, e);
			}
		});
	}

	public void addNewFolderNounGroup(List<Object[]> folderNounBatch) {

		runQuery((connection, preparedStatement) -> {
			String insertNewNoun = "INSERT INTO folder_noun_group(folder_id, noun_phrase_id, group_name) VALUES (?,?,?)";

			try {
				preparedStatement = connection.prepareStatement(insertNewNoun);
				for (Object[] folderNoun : folderNounBatch) {
					// Each element is [folder id, noun phrase id, group name]; the folder id comes
					// from the element, not from the instance.
					preparedStatement.setInt(1, (int) folderNoun[0]);

					preparedStatement.setInt(2, (int) folderNoun[1]);
					preparedStatement.setString(3, (String) folderNoun[2]);
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();

			} catch (SQLException e) {
				log.error(CommonUtils.getStackTrace(e));
				throw new IllegalStateException(ERROR_ADDING_NOUN_PHRASE, e);
			}
		});
	}

	public void addNewNoun(List<Object[]> nounBatch) {

		runQuery((connection, preparedStatement) -> {
			// Each element is [noun phrase id Integer, noun String], all sent in one batch.
			String insertNewNoun = "INSERT INTO noun(noun_phrase_id, noun) values (?,?)";

			try {
				preparedStatement = connection.prepareStatement(insertNewNoun);

				for (Object[] noun : nounBatch) {
					preparedStatement.setInt(1, (int) noun[0]);
					preparedStatement.setString(2, (String) noun[1]);
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();

			} catch (SQLException e) {
				log.error(CommonUtils.getStackTrace(e));
				throw new IllegalStateException(ERROR_ADDING_NOUN_PHRASE, e);
			}
		});

	}

	public List<String> getAllFolderNounsInList(List<String> inDbNouns) {
		return runQuery((connection, preparedStatement) -> {
			// ILIKE ANY compares every stored noun with every given value case-insensitively, so a
			// stored "Bank" is returned for the input "bank"; % and _ in the inputs act as
			// wildcards.
			String allNounsQuery = "SELECT DISTINCT noun FROM noun n WHERE n.noun ILIKE ANY (?)";

			ResultSet rs = null;
			List<Object[]> allNounsResponse = Collections.emptyList();
			// The list passes through GATEAnalyserUtils.escapeEndingBackslash before it becomes a
			// text array bound to the single placeholder.
			List<String> escapedNouns = GATEAnalyserUtils.escapeEndingBackslash(inDbNouns);
			try {

				preparedStatement = connection.prepareStatement(allNounsQuery);

				preparedStatement.setArray(1, connection.createArrayOf("text", escapedNouns.toArray(new String[0])));

				rs = preparedStatement.executeQuery();
				allNounsResponse = resultSetToListOfObjectArrays(rs);
			} catch (SQLException e) {
				// A failure is only logged; the method then returns an empty list.
				log.error(CommonUtils.getStackTrace(e));
			} finally {
				DbUtils.closeQuietly(rs);
			}

			// Returns the stored spelling of each distinct match.
			return allNounsResponse.stream().map(a -> a[0].toString()).toList();

		});
	}

	public Map<String, String> getNounPhrasesWithoutNounsMap(Integer docId) {
		return runQuery((connection, preparedStatement) -> {
			// The right outer join keeps every phrase of the document, and n.noun_phrase_id is
			// null picks the phrases that have no noun row.
			String nounPhrasesWithoutNoun = "select  np" + ".id, concept from noun n right outer join noun_phrase"
					+ " np on np.id = n.noun_phrase_id where np.doc_id= ? and n.noun_phrase_id is null ";

			ResultSet rs = null;
			List<Object[]> result = Collections.emptyList();

			try {
				preparedStatement = connection.prepareStatement(nounPhrasesWithoutNoun);
				preparedStatement.setInt(1, docId);
				rs = preparedStatement.executeQuery();
				result = resultSetToListOfObjectArrays(rs);
			} catch (SQLException e) {
				DbUtils.closeQuietly(rs);
				log.error(CommonUtils.getStackTrace(e));
			}

			// Keys are noun phrase ids as strings, e.g. "42" -> "Bank"; after a query error the
			// map is empty.
			return result.stream().map(row -> {
				String id = row[0].toString();
				String concept = row[1].toString();
				return new AbstractMap.SimpleEntry<>(id, concept);

			}).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
		});
	}

	public <T> T query(BiFunction<Connection, PreparedStatement, T> func) {
		// Runs func with folderId temporarily 0, so search_path becomes folder0, public.
		return preserveFolderState(0, func);
	}

	public <T> T query(Integer folderId, BiFunction<Connection, PreparedStatement, T> func) {
		return preserveFolderState(folderId, func);
	}

	private <T> T preserveFolderState(Integer temporalFolderId, BiFunction<Connection, PreparedStatement, T> func) {
		// folderId is set before runQuery, so getDatabaseConnection applies the temporary schema,
		// and is reassigned to the old value once runQuery returns.
		int oldFolderId = folderId;
		folderId = temporalFolderId;
		T result = runQuery(func);
		folderId = oldFolderId;
		return result;
	}

	private <T> T runQuery(BiFunction<Connection, PreparedStatement, T> func) {
		// func receives this.con and a null statement; whatever it prepares is its own, and the
		// connection is closed afterwards under autoCommit like the other methods.
		getConnection();

		PreparedStatement stmt = null;

		try {
			return func.apply(con, stmt);

		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(autoCommit, con);
		}
	}

	private void runQuery(BiConsumer<Connection, PreparedStatement> consumer) {
		// Same as the function form, for lambdas that return nothing.
		getConnection();

		PreparedStatement stmt = null;

		try {
			consumer.accept(con, stmt);

		} finally {
			DbUtils.closeQuietly(stmt);
			closeDatabaseConnectionOnAutoCommit(autoCommit, con);
		}
	}

	private void getConnection() {
		try {
			// A failure to connect is logged, not thrown; con then keeps whatever value it held
			// before.
			this.con = getDatabaseConnection();
		} catch (SQLException e) {
			log.error("SQL exception: {}", e.getMessage());
		}
	}

}
