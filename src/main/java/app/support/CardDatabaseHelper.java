/*
 * Owns the SQLite file card.db. onCreate builds every table at the current schema in one pass for
 * a fresh install, while onUpgrade brings an older file forward by running, in file order, every
 * block whose threshold is at or above the stored version. SQLiteOpenHelper runs both inside one
 * transaction, and getInstance hands out one shared helper built on the application context. The
 * two paths must agree: a column added by an upgrade block also has to appear in the matching
 * CREATE statement, or fresh and upgraded installs end up with different tables. Some upgrade
 * blocks also set a resync flag through AppUtils or sign the user out.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.login.LoginManager;
import com.synera.cards.shwepalin.R;

import data.TableSchema;

public class CardDatabaseHelper extends SQLiteOpenHelper {
    public static final int defaultFlag = 0x00;
    /**
     * Shared helper returned by getInstance. It stays null until the first call, after which the
     * static reference keeps the helper, and the context it holds, for the life of the process.
     */
    private static  CardDatabaseHelper instance = null;
    /**
     * Kept for onUpgrade, which needs it for AccountManager, string resources and the AppUtils
     * resync flag; onCreate does not use it.
     */
    private Context context;
    /**
     * Public, so callers can build helpers besides the one from getInstance. Each one opens the
     * same card.db file at schema version 66, and the null factory argument selects the default
     * cursor factory.
     */
    public CardDatabaseHelper(Context context){
        // Raising 66 needs a new onUpgrade block guarded by oldVersion <= 66. Without one, existing
        // files get the new version number with no schema change.
        super(context, "card.db",null,66);
        this.context = context;

    }
    /**
     * Lazily builds the shared helper from mCtx's application context, so an Activity passed in is
     * not held by the static field. Once the helper is built, later calls ignore their argument
     * and return the same object.
     */
    public static CardDatabaseHelper getInstance(Context mCtx){
        if(instance == null){
            instance = new CardDatabaseHelper(mCtx.getApplicationContext());
        }
        return instance;
    }
    /**
     * Runs only when card.db does not exist yet, and then onUpgrade does not run. Every column
     * added by the upgrade blocks must therefore already be written here; for example, card lists
     * has_credits, menu_config and the two unread_app counters that blocks 55, 60 and 62 add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // card_id is the text primary key, so a second row with the same id is rejected unless the
        // insert names a conflict rule. The has_ flag columns default to 0, except has_comment,
        // which is stored as 1 when an insert leaves it out.
        String createCardSQL = "CREATE TABLE card(" +
                "card_id TEXT NOT NULL PRIMARY KEY," +
                "card_type INTEGER," +
                "cat_id INTEGER," +
                "category TEXT," +
                "changed INTEGER," +
                "created INTEGER," +
                "expire_date INTEGER," +
                "flag INTEGER," +
                "images_id TEXT," +
                "name TEXT," +
                "status TEXT," +
                "tel TEXT," +
                "thumb_id TEXT," +
                "unique_id INTEGER," +
                "unread_feeds INTEGER DEFAULT 0," +
                "url TEXT," +
                "card_description TEXT," +
                "pin INTEGER DEFAULT 0," +
                "has_helpdesk BOOLEAN DEFAULT 0," +
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +
                "has_coupon BOOLEAN DEFAULT 0," +
                "has_self_redeem BOOLEAN DEFAULT 0," +
                "has_comment BOOLEAN DEFAULT 1," +
                "has_point BOOLEAN DEFAULT 0," +
                "has_offlinepoint BOOLEAN DEFAULT 0," +
                "has_commentpost BOOLEAN DEFAULT 0," +
                "has_referer BOOLEAN DEFAULT 0," +
                "has_plastic BOOLEAN DEFAULT 0," +
                "has_credits BOOLEAN DEFAULT 0," +
                "ooi_id TEXT," +
                "tags TEXT," +
                "nears INTEGER DEFAULT 0," +
                "noti INTEGER DEFAULT 0," +
                "mnoti INTEGER DEFAULT 0," +
                "hide INTEGER DEFAULT 0," +
                "mhide INTEGER DEFAULT 0," +
                "img_update TEXT," +
                "level_id TEXT," +
                "type_coupon INTEGER DEFAULT 0," +
                "sscreated INTEGER," +
                "branch TEXT," +
                "menu_config TEXT," +
                "unread_app_feeds INTEGER DEFAULT 0," +
                "unread_app_helpdesk INTEGER DEFAULT 0," +
                "type_point INTEGER DEFAULT 0"+
                ");";
        // Each CREATE runs as its own statement in order. If any one throws, SQLiteOpenHelper does
        // not commit the transaction, the file keeps version 0, and onCreate runs again from the
        // start on the next open.
        db.execSQL(createCardSQL);
        // image_id is the key, and fid must be present and unique, so two rows sharing a fid fail
        // even with different image_id values. img_url is required, while img holds the picture
        // bytes as a BLOB and may be left empty.
        String createImageSQL = "CREATE TABLE image(" +
                "image_id TEXT NOT NULL PRIMARY KEY," +
                "fid TEXT not null unique, " +
                "img_url TEXT NOT NULL, " +
                "img BLOB, " +
                "card_id TEXT," +

                "local_id INTEGER, " +
                "defaultOrder INTEGER, " +
                "img_order INTEGER," +
                "status TEXT"+
                ");";
        db.execSQL(createImageSQL);
        // Feed rows keyed by feed_id. liked, commented, like_count and comment_count reach older
        // files through block 27, and mliked through block 28, each with the same default 0
        // declared here.
        String createFeedSQL = "CREATE TABLE feeds(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT,"+
                "source_id TEXT ," +
                "link TEXT,"+
                "pin INTEGER,"+
                "image_url TEXT, "+
                "status TEXT, "+
                "type TEXT,"+
                "readed INTEGER, " +
                "liked BOOLEAN DEFAULT 0, "+
                "commented BOOLEAN DEFAULT 0,"+
                "like_count INTEGER DEFAULT 0, "+
                "comment_count INTEGER DEFAULT 0, " +
                "mliked INTEGER DEFAULT 0"+
                ");";

        db.execSQL(createFeedSQL);
        // Has the same columns as feeds up to readed, without the like and comment counters. No
        // upgrade block creates or alters this table.
        String createFeedCommentSQL = "CREATE TABLE feedscomment(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT,"+
                "source_id TEXT" +
                ", link TEXT,"+
                "pin INTEGER,"+
                "image_url TEXT, "+
                "status TEXT, "+
                "type TEXT,"+
                "readed INTEGER"+
                ");";
        db.execSQL(createFeedCommentSQL);
        // Coupon feeds: the feeds base columns plus updated and the coupon fields. On older files
        // these coupon columns arrive one block at a time through blocks 37, 38, 41, 56, 57, 63
        // and 64.
        String createFeedCouponSQL = "CREATE TABLE feedscoupon(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT,"+
                "source_id TEXT" +
                ", link TEXT,"+
                "pin INTEGER,"+
                "image_url TEXT, "+
                "status TEXT, "+
                "type TEXT,"+
                "readed INTEGER,"+
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0,"+
                "limited BOOLEAN DEFAULT 0,"+
                "useflag INTEGER default 127, "+
                "begin_date INTEGER,"+
                " total INTEGER default 1,"+
                " avaiable default 1,"+
                " pass_code Text,"+
                " use_date INTEGER default -1,"+
                " duration INTEGER default 0,"+
                " duration_type TEXT,"+
                " live_begin INTEGER default -1,"+
                " received INTEGER default -1"+
                ");";
        db.execSQL(createFeedCouponSQL);

        // Holds the same columns as feedscoupon in a table of its own. For older files, block 63
        // creates it and block 64 then adds received, so the column list here must stay equal to
        // block 63's list plus received.
        String createFeedCouponValidSQL = "CREATE TABLE feedscoupon_valid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT,"+
                "source_id TEXT" +
                ", link TEXT,"+
                "pin INTEGER,"+
                "image_url TEXT, "+
                "status TEXT, "+
                "type TEXT,"+
                "readed INTEGER,"+
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0,"+
                "limited BOOLEAN DEFAULT 0,"+
                "useflag INTEGER default 127, "+
                "begin_date INTEGER,"+
                " total INTEGER default 1,"+
                " avaiable default 1,"+
                " pass_code Text,"+
                " use_date INTEGER default -1,"+
                " duration INTEGER default 0,"+
                " duration_type TEXT,"+
                " live_begin INTEGER default -1,"+
                " received INTEGER default -1"+
                ");";
        db.execSQL(createFeedCouponValidSQL);

        // Twin of feedscoupon_valid with identical columns. On older files the same two blocks, 63
        // and 64, create it and then add received.
        String createFeedCouponInvalidSQL = "CREATE TABLE feedscoupon_invalid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT,"+
                "source_id TEXT" +
                ", link TEXT,"+
                "pin INTEGER,"+
                "image_url TEXT, "+
                "status TEXT, "+
                "type TEXT,"+
                "readed INTEGER,"+
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0,"+
                "limited BOOLEAN DEFAULT 0,"+
                "useflag INTEGER default 127, "+
                "begin_date INTEGER,"+
                " total INTEGER default 1,"+
                " avaiable default 1,"+
                " pass_code Text,"+
                " use_date INTEGER default -1,"+
                " duration INTEGER default 0,"+
                " duration_type TEXT,"+
                " live_begin INTEGER default -1,"+
                " received INTEGER default -1"+
                ");";
        db.execSQL(createFeedCouponInvalidSQL);

        String createCategoriesSQL = "CREATE TABLE categories(" +
                "cat_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT,"+
                "name_th TEXT, " +
                "numcard INTEGER, " +
                "numonline INTEGER" +
                ")";
        db.execSQL(createCategoriesSQL);
        // Online cards keyed by _id. Several of these columns reach older files through blocks 23,
        // 43, 45, 46, 50, 51, 53, 58, 59 and 65; among them, ffull comes from the final block.
        String createCardsOnlineSQL = "CREATE TABLE cards_online(" +
                "_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "price TEXT," +
                "merchant TEXT," +
                "image TEXT," +
                "category TEXT," +
                "benefits TEXT," +
                "cat_id TEXT," +
                "code TEXT," +
                "created INTEGER," +
                "description TEXT," +
                "expired INTEGER," +
                "greeting_msg TEXT," +
                "merchant_name TEXT," +
                "merchant_tel TEXT," +
                "merchant_url TEXT," +
                "mid TEXT," +
                "need_verify BOOLEAN," +
                "period INTEGER," +
                "status TEXT," +
                "subscribed INTEGER," +
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +
                "updated INTEGER," +
                "has_helpdesk BOOLEAN DEFAULT 0,"+
                "verify_code TEXT,"+
                "ordering INTEGER DEFAULT 0,"+
                "referer_code TEXT,"+
                "treferer_code TEXT,"+
                "plastic_code TEXT,"+
                "tplastic_code TEXT,"+
                "plastic_card_img TEXT,"+
                "plastic_card_back_img TEXT,"+
                "level TEXT,"+
                "level_id TEXT,"+
                "branch TEXT,"+
                "ffull BOOLEAN DEFAULT 0," +
                "self_subscribe BOOLEAN DEFAULT 0,"+
                "ooi_id TEXT,"+
                "tags TEXT,"+
                "img_updated TEXT,"+
                "publish TEXT DEFAULT 'N'," +
                "statusonline TEXT" +
                ");";
        db.execSQL(createCardsOnlineSQL);
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row, so each stored blob
        // gets a new id.
        String createImageTemp = "CREATE TABLE tmp_image(" +
                "_id INTEGER  PRIMARY KEY AUTOINCREMENT, " +
                "img BLOB" +

                ");";
        db.execSQL(createImageTemp);
        // Built whole here. An older file gets this table from block 29 with five columns, then
        // feed_id, uid and mdelete from blocks 30, 48 and 49.
        String createCommentFeed = "CREATE TABLE comment_feed(" +
                "_id INTEGER NOT NULL PRIMARY KEY," +
                "created INTEGER,"+
                "comment TEXT,"+
                "name TEXT,"+
                "image TEXT, " +
                "feed_id TEXT, " +
                "uid TEXT," +
                "mdelete BOOLEAN default 0" +

                ");";
        db.execSQL(createCommentFeed);
        db.execSQL(TableSchema.CREATE_TABLE);

        // Declares no primary key or unique column, so the schema itself lets the same msg_id be
        // stored more than once.
        String cards_msg = "CREATE TABLE cards_msg(" +
                "card_id TEXT ,"+
                "msg_id TEXT, " +
                "msg TEXT, "+
                "timestamp INTEGER, "+
                "image TEXT, " +
                "usertype TEXT, "+
                "username TEXT, "+
                "status TEXT" +
                ");";
        db.execSQL(cards_msg);
    }

    /**
     * The blocks are separate if statements, not else-ifs, so an old file falls through every
     * block whose threshold is at or above its version, in file order. Example: a file at version
     * 60 runs the 60, 62, 63, 64 and 65 blocks, adding menu_config, the unread_app counters, the
     * coupon columns and tables, received and ffull. Thresholds skip 52, 54 and 61; a file stored
     * at one of those falls into the next block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each ALTER only adds a column. SQLite raises a duplicate-column error if the column
        // already exists, and SQLiteOpenHelper then rolls the whole upgrade back and leaves the
        // stored version unchanged, so a block must only reach files that lack its columns.
        if(oldVersion<=23){
            String ALTER_CARDS_ONLINE= "ALTER TABLE  cards_online ADD COLUMN ordering INTEGER Default 0;";
            db.execSQL(ALTER_CARDS_ONLINE);
        }
        // ADD COLUMN appends to the end of the table, so an upgraded card table orders its columns
        // differently from onCreate's. Queries must name columns rather than rely on their
        // position.
        if(oldVersion<=24){
            String ALTER_CARDS= "ALTER TABLE  card ADD COLUMN ooi_id TEXT;";
            db.execSQL(ALTER_CARDS);
            ALTER_CARDS= "ALTER TABLE  card ADD COLUMN tags TEXT;";
            db.execSQL(ALTER_CARDS);
        }
        if(oldVersion<=25){
            String ALTER_CARDS= "ALTER TABLE  card ADD COLUMN has_point BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARDS);
        }
        if(oldVersion<=26){
            String ALTER_CARDS= "ALTER TABLE  card ADD COLUMN has_offlinepoint BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARDS);
        }
        // Existing feeds rows read 0 for all four new columns, because each ADD COLUMN carries
        // DEFAULT 0.
        if(oldVersion<=27){
            String ALTER_CARDS= "ALTER TABLE feeds  ADD COLUMN liked BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARDS);

            ALTER_CARDS= "ALTER TABLE feeds  ADD COLUMN commented BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARDS);

            ALTER_CARDS= "ALTER TABLE feeds  ADD COLUMN like_count INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARDS);

            ALTER_CARDS= "ALTER TABLE feeds  ADD COLUMN comment_count INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARDS);
        }
        if(oldVersion<=28){
            String ALTER_CARDS= "ALTER TABLE feeds  ADD COLUMN mliked INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARDS);
        }

        // For files at 29 or below, comment_feed does not exist yet. This CREATE must stay above
        // the ALTERs in blocks 30, 48 and 49, which would fail on a missing table.
        if(oldVersion<=29){
            String createCommentFeedSQL = "CREATE TABLE comment_feed(" +
                    "_id INTEGER NOT NULL PRIMARY KEY," +
                    "created INTEGER," +
                    "comment TEXT,"+
                    "name TEXT,"+
                    "image TEXT" +

                    ");";
            db.execSQL(createCommentFeedSQL);
        }
        if(oldVersion<=30){
            String ALTER_comment_feed= "ALTER TABLE comment_feed ADD COLUMN feed_id TEXT;";
            db.execSQL(ALTER_comment_feed);
        }
        // Besides adding the column, this block sets the resync flag through AppUtils with the
        // stored context; existing card rows carry only the default 0. Later card blocks repeat
        // the same pattern.
        if(oldVersion<=31){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_commentpost BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=32){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN nears INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=33){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN type_coupon INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  card ADD COLUMN type_point INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=34){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN noti INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=35){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN mnoti INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        // Both hide columns are added before the flag is set, so existing card rows read 0 for
        // hide and mhide.
        if(oldVersion<=36){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN hide INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  card ADD COLUMN mhide INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        // limit_no and limited default to 0, so existing coupons read 0 for both.
        if(oldVersion<=37){
            String ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN limit_no INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN limited BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
        }
        // Existing coupons take 127, the same default onCreate declares for useflag.
        if(oldVersion<=38){
            String ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN useflag INTEGER DEFAULT 127;";
            db.execSQL(ALTER_CARD);

        }
        // Makes no schema change. It asks AccountManager to remove every account of the app's
        // account type and logs out of the Facebook LoginManager. removeAccount is given no
        // callback or handler, so removal may finish after onUpgrade returns.
        if(oldVersion<=39){
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(context.getResources().getString(R.string.account_type));
            for (int index = 0; index < accounts.length; index++) {
                accountManager.removeAccount(accounts[index], null, null);
            }
            LoginManager.getInstance().logOut();
        }
        if(oldVersion<=40){
            // Existing cards get 0 here, while onCreate declares sscreated with no default, so on
            // a fresh install a row inserted without it stores NULL.
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN sscreated INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=41){
            // Upgraded files give begin_date a default of 0, while onCreate declares none, so an
            // insert that leaves it out reads 0 on an upgraded file and NULL on a fresh one.
            String ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN begin_date INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=42){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_self_redeem BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        // Four TEXT columns with no default, so existing cards_online rows read NULL for each of
        // them.
        if(oldVersion<=43){
            String ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN referer_code TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN treferer_code TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN plastic_code TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN tplastic_code TEXT;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=44){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_referer BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_plastic BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=45){
            String ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN plastic_card_img TEXT;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=46){
            String ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN level TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN level_id TEXT;";
            db.execSQL(ALTER_CARD);

        }
        // The card column is spelled img_update, while cards_online in onCreate uses img_updated,
        // so code reading either table must use that table's own spelling.
        if(oldVersion<=47){
            String ALTER_CARD= "ALTER TABLE  card  ADD COLUMN level_id TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  card  ADD COLUMN img_update TEXT;";
            db.execSQL(ALTER_CARD);


            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=48){
            String ALTER_CARD= "ALTER TABLE comment_feed  ADD COLUMN uid TEXT;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=49){
            String ALTER_CARD= "ALTER TABLE comment_feed  ADD COLUMN mdelete BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=50){
            String ALTER_CARD= "ALTER TABLE cards_online  ADD COLUMN self_subscribe BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=51){
            String ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN plastic_card_back_img TEXT;";
            db.execSQL(ALTER_CARD);
        }

        // Threshold 53 also covers files at 52. This block adds branch to both cards_online and
        // card.
        if(oldVersion<=53){
            String ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN branch TEXT;";
            db.execSQL(ALTER_CARD);
            ALTER_CARD= "ALTER TABLE  card ADD COLUMN branch TEXT;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=55){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_credits BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        // total and avaiable default to 1 on existing coupons. This ALTER types avaiable as
        // INTEGER, while onCreate gives it no type, which SQLite accepts.
        if(oldVersion<=56){
            String ALTER_CARD= "ALTER TABLE feedscoupon  ADD COLUMN total INTEGER DEFAULT 1;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE feedscoupon  ADD COLUMN avaiable INTEGER DEFAULT 1;";
            db.execSQL(ALTER_CARD);
        }
        if(oldVersion<=57){
            // Existing coupons read 1 for updated; onCreate declares this column with no default.
            String ALTER_CARD= "ALTER TABLE feedscoupon  ADD COLUMN updated INTEGER DEFAULT 1;";
            db.execSQL(ALTER_CARD);
        }
        // has_shop is added to both card and cards_online in one block, and then the resync flag
        // is set; block 59 does the same for has_shop_buy.
        if(oldVersion<=58){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_shop BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN has_shop BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=59){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  cards_online ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        if(oldVersion<=60){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN menu_config TEXT ;";
            db.execSQL(ALTER_CARD);
            AppUtils.setNeedsResync(context, true);
        }
        // Threshold 62 also covers files at 61.
        if(oldVersion<=62){
            String ALTER_CARD= "ALTER TABLE  card ADD COLUMN unread_app_feeds INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  card ADD COLUMN unread_app_helpdesk INTEGER DEFAULT 0;";
            db.execSQL(ALTER_CARD);
        }
        // Adds five coupon columns to feedscoupon, then creates feedscoupon_valid and
        // feedscoupon_invalid without received. Block 64 runs next for the same file and adds
        // received to all three tables.
        if(oldVersion<=63){
            String ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN pass_code TEXT;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN use_date INTEGER default -1;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN duration INTEGER default 0;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN duration_type TEXT ;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN live_begin INTEGER default -1;";
            db.execSQL(ALTER_CARD);


            // This column list must stay equal to onCreate's list minus received. If received were
            // listed here, the ALTER in block 64 would throw for the same file.
            String createFeedCouponValidSQL = "CREATE TABLE feedscoupon_valid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT,"+
                    "source_id TEXT" +
                    ", link TEXT,"+
                    "pin INTEGER,"+
                    "image_url TEXT, "+
                    "status TEXT, "+
                    "type TEXT,"+
                    "readed INTEGER,"+
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0,"+
                    "limited BOOLEAN DEFAULT 0,"+
                        "useflag INTEGER default 127, "+
                    "begin_date INTEGER,"+
                    " total INTEGER default 1,"+
                    " avaiable default 1,"+
                    " pass_code Text,"+
                    " use_date INTEGER default -1,"+
                    " duration INTEGER default 0,"+
                    " duration_type TEXT,"+
                    " live_begin INTEGER default -1"+
                    ");";
            db.execSQL(createFeedCouponValidSQL);

            String createFeedCouponInvalidSQL = "CREATE TABLE feedscoupon_invalid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT,"+
                    "source_id TEXT" +
                    ", link TEXT,"+
                    "pin INTEGER,"+
                    "image_url TEXT, "+
                    "status TEXT, "+
                    "type TEXT,"+
                    "readed INTEGER,"+
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0,"+
                    "limited BOOLEAN DEFAULT 0,"+
                    "useflag INTEGER default 127, "+
                    "begin_date INTEGER,"+
                    " total INTEGER default 1,"+
                    " avaiable default 1,"+
                    " pass_code Text,"+
                    " use_date INTEGER default -1,"+
                    " duration INTEGER default 0,"+
                    " duration_type TEXT,"+
                    " live_begin INTEGER default -1"+
                    ");";
            db.execSQL(createFeedCouponInvalidSQL);
        }
        if(oldVersion<=64){
            // The three ALTERs share one try, so if one throws, the ones after it are skipped, the
            // exception is caught and ignored, and the remaining blocks still run.
            try{
            String ALTER_CARD= "ALTER TABLE  feedscoupon ADD COLUMN received INTEGER default -1;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon_valid ADD COLUMN received INTEGER default -1;";
            db.execSQL(ALTER_CARD);

            ALTER_CARD= "ALTER TABLE  feedscoupon_invalid ADD COLUMN received INTEGER default -1;";
            db.execSQL(ALTER_CARD);
        }catch (Exception e ){

        }
        }
        // This is the only block that runs for a file stored at 65. After it, SQLiteOpenHelper
        // records version 66.
        if(oldVersion<=65){
            String ALTER_CARDS_ONLINE= "ALTER TABLE  cards_online ADD COLUMN ffull Boolean default 0;";
            db.execSQL(ALTER_CARDS_ONLINE);
        }
    }
}
