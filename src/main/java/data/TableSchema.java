/*
 * SQL that creates the news table; _id is the integer primary key, and created is stored as an
 * integer.
 */
package data;

/**
 * The news table behind CardProvider.NEWS_URI.
 */
public class TableSchema {
    public static final String CREATE_TABLE = "CREATE TABLE news(" +
            "_id INTEGER NOT NULL PRIMARY KEY," +
            "card_id TEXT," +
            "title TEXT," +
            "msg TEXT," +
            "created INTEGER" +
            ");";
}
