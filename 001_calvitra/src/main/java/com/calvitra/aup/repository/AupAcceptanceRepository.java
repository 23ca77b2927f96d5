/*
 * Stores and checks, per user name and AUP version, rows of the USERS_AUP_ACCEPTANCE table through
 * the jOOQ DSLContext.
 */
package com.calvitra.aup.repository;

import static com.calvitra.documentstore.db.Tables.USERS_AUP_ACCEPTANCE;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Repository
public class AupAcceptanceRepository {

  private final DSLContext dsl;

  /**
   * Returns true when any row matches both the user name and the version.
   */
  public boolean exists(String userName, String aupVersion) {
    return dsl.fetchExists(USERS_AUP_ACCEPTANCE,
        USERS_AUP_ACCEPTANCE.USER_NAME.eq(userName).and(USERS_AUP_ACCEPTANCE.AUP_VERSION.eq(aupVersion)));
  }

  /**
   * onConflictDoNothing makes an insert that hits a table constraint, such as a repeat of an
   * existing pair, a no-op instead of an error.
   */
  public void insertIfAbsent(String userName, String aupVersion) {
    dsl.insertInto(USERS_AUP_ACCEPTANCE)
        .set(USERS_AUP_ACCEPTANCE.USER_NAME, userName)
        .set(USERS_AUP_ACCEPTANCE.AUP_VERSION, aupVersion)
        .onConflictDoNothing()
        .execute();
  }
}
