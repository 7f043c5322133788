package com.synera.cards.client.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import app.support.CardDatabaseHelper;

public class CardProvider extends ContentProvider {

    public static final Uri CARDS_URI = Uri.parse("content://com.synera.cards.shwepalin/cards");
    public static final Uri CATEGORIES_URI = Uri.parse("content://com.synera.cards.shwepalin/categories");
    public static final Uri CARDS_ONLINE_URI = Uri.parse("content://com.synera.cards.shwepalin/cardsonline");
    public static final Uri FEEDS_URI = Uri.parse("content://com.synera.cards.shwepalin/feeds");
    public static final Uri FEEDS_JOIN_URI = Uri.parse("content://com.synera.cards.shwepalin/feedsjoin");

    public static final Uri IMAGES_REAL_URI = Uri.parse("content://com.synera.cards.shwepalin/images_real");
    public static final Uri IMAGE_TMP_URI = Uri.parse("content://com.synera.cards.shwepalin/image_tmp");
    public static final Uri NEWS_URI = Uri.parse("content://com.synera.cards.shwepalin/news");
    public static final Uri MSGS_URI = Uri.parse("content://com.synera.cards.shwepalin/msgs");

    public static final Uri COMMENT_FEEDS_URI = Uri.parse("content://com.synera.cards.shwepalin/commentfeeds");
    public static final Uri COUPON_FEEDS_URI = Uri.parse("content://com.synera.cards.shwepalin/couponfeeds");
    public static final Uri COUPON_FEEDS_VALID_URI = Uri.parse("content://com.synera.cards.shwepalin/couponfeeds_valid");
    public static final Uri COUPON_FEEDS_INVALID_URI = Uri.parse("content://com.synera.cards.shwepalin/couponfeeds_invalid");
    public static final Uri POST_COMMENT_URI = Uri.parse("content://com.synera.cards.shwepalin/postcomment");


    private Context context;
    private ContentResolver resolver;
    private CardDatabaseHelper dbHelper;
    private UriMatcher uriMatcher;


    @Override
    public boolean onCreate() {
        context = getContext();
        resolver = context.getContentResolver();
        dbHelper = CardDatabaseHelper.getInstance(context);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.synera.cards.shwepalin", "cards", 1);
        uriMatcher.addURI("com.synera.cards.shwepalin", "cards/#", 2);

        uriMatcher.addURI("com.synera.cards.shwepalin", "categories", 3);
        uriMatcher.addURI("com.synera.cards.shwepalin", "categories/#", 4);

        uriMatcher.addURI("com.synera.cards.shwepalin", "cardsonline", 5);
        uriMatcher.addURI("com.synera.cards.shwepalin", "cardsonline/#", 6);

        uriMatcher.addURI("com.synera.cards.shwepalin", "commentfeeds", 17);
        uriMatcher.addURI("com.synera.cards.shwepalin", "commentfeeds/#", 18);

        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds", 19);
        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds/#", 20);

        uriMatcher.addURI("com.synera.cards.shwepalin", "feeds", 7);
        uriMatcher.addURI("com.synera.cards.shwepalin", "feeds/#", 8);

        uriMatcher.addURI("com.synera.cards.shwepalin", "feedsjoin", 23);
        uriMatcher.addURI("com.synera.cards.shwepalin", "feedsjoin/#", 24);

        uriMatcher.addURI("com.synera.cards.shwepalin", "images_real", 9);
        uriMatcher.addURI("com.synera.cards.shwepalin", "images_real/#", 10);

        uriMatcher.addURI("com.synera.cards.shwepalin", "image_tmp", 11);
        uriMatcher.addURI("com.synera.cards.shwepalin", "image_tmp/#", 12);

        uriMatcher.addURI("com.synera.cards.shwepalin", "news", 13);
        uriMatcher.addURI("com.synera.cards.shwepalin", "news/#", 14);

        uriMatcher.addURI("com.synera.cards.shwepalin", "msgs", 15);
        uriMatcher.addURI("com.synera.cards.shwepalin", "msgs/#", 16);

        uriMatcher.addURI("com.synera.cards.shwepalin", "postcomment", 21);
        uriMatcher.addURI("com.synera.cards.shwepalin", "postcomment/#", 22);

        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds_valid", 25);
        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds_valid/#", 26);

        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds_invalid", 27);
        uriMatcher.addURI("com.synera.cards.shwepalin", "couponfeeds_invalid/#", 28);

        return false;
    }

    private String getTableName(Uri uri){
        String dbTableName = "card";
        switch (uriMatcher.match(uri)){
            case 1:
            case 2:
                dbTableName = "card";
                break;
            case 21: // postcomment
            case 22: // postcomment/id
                dbTableName = "comment_feed";
                break;
            case 3: // categories
            case 4: // categories/ID
                dbTableName = "categories";break;
            case 5: // cardsonline
            case 6: // cardsonline/ID
                dbTableName = "cards_online";break;
            case 17: // commentfeeds
            case 18: // commentfeeds/id
                dbTableName = "feedscomment";break;
            case 19: // couponfeeds
            case 20: // couponfeeds/id
                dbTableName = "feedscoupon";break;
            case 7:
            case 8:
                dbTableName = "feeds";break;
            case 23:
            case 24:
                dbTableName = "feeds INNER JOIN card on feeds.card_id=card.card_id ";break;
            case 25: // couponfeeds_valid
            case 26: // couponfeeds_valid/id
                dbTableName = "feedscoupon_valid";break;
            case 27: // couponfeeds_invalid
            case 28: // couponfeeds_invalid/id
                dbTableName = "feedscoupon_invalid";break;
            case 9: // images_real
            case 10: // images_real/id
                dbTableName = "image";break;
            case 11:
            case 12:
                dbTableName = "tmp_image";break;
            case 13: // news
            case 14: // news/id
                dbTableName = "news";break;
            case 15: // msgs
            case 16: // msgs/id
                dbTableName = "cards_msg";break;
        }
        return dbTableName;
    }

    @Override
    public String getType(Uri uri) {
        return getTableName(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBulder = new SQLiteQueryBuilder();
        String vTables = getTableName(uri);
        queryBulder.setTables(vTables);
        queryBulder.setStrict(true);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = queryBulder.query(db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insertWithOnConflict(getTableName(uri), null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1) {
            resolver.notifyChange(uri, null);
        }
        return Uri.parse(CARDS_URI   + "/" + rowId);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        int numOps = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[numOps];
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (int i = 0; i < numOps; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } catch (OperationApplicationException ex) {
            Log.d("error", "batch failed: " + ex.getLocalizedMessage());
            throw ex;
        } finally {
            db.endTransaction();
        }
        // Updates in the transaction sent no change notification; each operation's address gets one now.
        for (ContentProviderOperation operation : operations) {
            resolver.notifyChange(operation.getUri(), null);
        }

        return results;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int returnValue = db.update(getTableName(uri),
                values,
                selection,
                selectionArgs);
        if((!db.inTransaction()) && (!db.isDbLockedByCurrentThread()) && (returnValue>0)) {
            Log.d("mymy content provider update data", uri.getPath());
            resolver.notifyChange(uri, null);
        }
        return returnValue;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int returnValue = db.delete(getTableName(uri),
                selection,
                selectionArgs);
        // Emptying the coupon feeds empties the valid and used coupon lists too, and emptying the
        // comment feeds empties the posts' comments.
        if (selection == null && uriMatcher.match(uri) == 19) {
            returnValue += delete(COUPON_FEEDS_VALID_URI, null, null) + delete(COUPON_FEEDS_INVALID_URI, null, null);
        } else if (selection == null && uriMatcher.match(uri) == 17) {
            returnValue += delete(POST_COMMENT_URI, null, null);
        }
        resolver.notifyChange(uri, null);
        return returnValue;
    }


}
