/*
 * Reads noun_phrase rows from the database of a given folder, obtained through the connection
 * factory. Each method opens its own connection with try-with-resources and closes its result set
 * and statement in finally. On failure it logs the stack trace and throws a new SQLException that
 * carries only a short message.
 */
package com.calvitra.document.repository;

import com.calvitra.config.VTDataSourceConnectionFactory;
import com.calvitra.documentstore.NounPhrase;
import com.calvitra.utils.CommonUtils;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class NounPhraseRepository {

    private final VTDataSourceConnectionFactory vtDataSourceConnectionFactory;

    public NounPhraseRepository(VTDataSourceConnectionFactory vtDataSourceConnectionFactory) {
        this.vtDataSourceConnectionFactory = vtDataSourceConnectionFactory;
    }

    /**
     * Counts distinct lower_concept values across all the given documents. Because of count(...),
     * the query always returns exactly one row, so the single rs.next() is enough. An empty id
     * list matches no rows and gives 0.
     */
    public int getUniqueNumberOfNounPhrases(final int folderId, List<Integer> documentIds) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try (Connection con = vtDataSourceConnectionFactory.getFolderDatabaseConnection(folderId)) {

            // The document ids are passed as a SQL bigint array for the ANY(?) condition.
            Array  documentIdsArray = con.createArrayOf("bigint", documentIds.toArray());
            stmt = con.prepareStatement(
                            "select count(distinct lower_concept) from noun_phrase where doc_id = ANY(?)");

            stmt.setArray(1, documentIdsArray);
            rs = stmt.executeQuery();
            rs.next();

            return rs.getInt(1);

        } catch (SQLException e) {
            log.error(CommonUtils.getStackTrace(e));
            // The cause is not attached, so the original error details appear only in the log.
            throw new SQLException("Error getting unique number of noun phrases");
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }

    }

    /**
     * Get Noun Phrases for a given folder and doc id
     */
    public List<NounPhrase> getNounPhrases(int folderId, int docId) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try (Connection con = vtDataSourceConnectionFactory.getFolderDatabaseConnection(folderId)) {
            // The query has no ORDER BY, so rows come back in whatever order the database returns
            // them.
            stmt = con.prepareStatement(
                            "SELECT id, doc_id, concept, occurrences, " +
                                    "lower_concept, ignored from noun_phrase np where np.doc_id=?");
            stmt.setInt(1, docId);
            rs = stmt.executeQuery();
            // The list is fully built before the finally block closes the result set.
            return recordsIntoNounPhases(rs);
        } catch (SQLException e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException("Error getting noun phrases for doc: " + docId);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }

    }

    /**
     * Reads columns by position, so the order here must match the SELECT list. An empty result
     * gives an empty list. The caller owns and closes the result set.
     */
    private List<NounPhrase> recordsIntoNounPhases(ResultSet resultSet) throws SQLException {
        List<NounPhrase> nounPhrases = new ArrayList<NounPhrase>();
        while (resultSet.next()){
            int id = resultSet.getInt(1);
            // doc_id is read as a long and narrowed to int, so values outside the int range wrap.
            int docId = Long.valueOf(resultSet.getLong(2)).intValue();
            String concept = resultSet.getString(3);
            int occurrences = resultSet.getInt(4);
            String lowerConcept = resultSet.getString(5);
            boolean ignored = resultSet.getBoolean(6);
            nounPhrases.add(new NounPhrase(id, docId, concept, occurrences, lowerConcept, ignored));
        }

        return nounPhrases;
    }
}
