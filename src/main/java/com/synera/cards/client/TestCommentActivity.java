/*
 * Shows one feed post above its comment list and lets the user like or share the post, write a
 * comment with an optional image, and soft-delete their own comments through a multi-select action
 * mode. Post and comment rows are read from CardProvider, and setupFeedList rebuilds the header
 * and the comment cursor from them. Loader 1 (CommentLoader) fetches comment pages and any other
 * loader id builds a PostCommentLoader. Each finished load, and each onPostExecute, calls
 * setupFeedList again so the screen follows the provider. postId and cardId must be set before
 * setupFeedList runs, because it queries by them and builds the icon URL from cardId.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import account.AccountStore;
import callbacks.CommentLoadListener;
import app.feed.TaskFragment;
import loaders.CommentLoader;
import loaders.PostCommentLoader;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.ImageAttachment;
import app.support.ImageLoader;
import app.support.NameFormatter;
import tasks.CardEvents;
import app.task.FeedSyncTask;

import java.io.File;
import java.util.Locale;

public class TestCommentActivity extends BaseAppActivity implements CommentLoadListener, LoaderManager.LoaderCallbacks<Cursor>, CardEvents.CardEventListener, AbsListView.MultiChoiceModeListener {
    AppCompatActivity activity;
    ListView feedList;
    ImageButton sendButton;
    boolean firstSend = true;
    /**
     * Attachment restored from saved state. When it is set, onCreateLoader sends its path with a
     * post in preference to tempImagePath.
     */
    protected ImageAttachment pendingImage = null;
    /**
     * File path of the image attached to the next comment. It is set from the result handled in
     * onActivityResult and cleared after a post finishes.
     */
    protected String tempImagePath = null;
    ImageButton addImageButton;
    private Uri imageUri = null;
    View headerView;
    String postId;
    boolean showKeyboard = false;
    private ShareClickListener shareListener;
    private LikeClickListener likeListener;
    private ImageLoader imageLoader;
    private TaskFragment taskFragment;
    private String cardId, cardName;
    /**
     * Feed row for postId, shared with shareListener and likeListener, which both read its first
     * row when clicked.
     */
    private Cursor cursor;
    private CommentAdapter commentAdapter;
    EditText commentText;

	/**
	 * Returns true only when the first cards row matching card_id has has_commentpost equal to 1.
	 * A null cursor or no matching row yields false.
	 */
	private boolean isCommentPostEnabled(String card_id){
		
		boolean enabled = false;
		
		ContentResolver cr = getContentResolver();
		String [] projection = new String[]{"has_commentpost"};
		String selection = "card_id LIKE ?";
		String[] selectionArgs = new String[] { card_id };
		// The sort string also carries "limit 1", so at most one row comes back.
		String orderby = "card_id asc limit 1";
		Cursor c = cr.query(CardProvider.CARDS_URI, projection, selection, selectionArgs,orderby);
		if(c!=null && c.getCount()>0){
			c.moveToFirst();
			enabled = c.getInt(0)==1;
			c.close();
		}
        Log.d("devlog name", card_id +";"+enabled);
		return enabled;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Activates app event logging with the id from R.string.facebook_adid on every resume.
        AppEventsLogger.activateApp(this.getApplication(), getString(R.string.facebook_adid));
    }
	/**
	 * Requeries the non-deleted comments of postId, newest first, and the feed row of postId, then
	 * fills a freshly inflated header. Only the first call, when shareListener is still null,
	 * attaches that header, sets the adapter and starts loader 1. Later calls swap the adapter
	 * cursor, update the title and comment button of the header already shown, and point both
	 * listeners at the new feed cursor.
	 */
	private void setupFeedList() {
        Locale locale = this.getResources().getConfiguration().locale;
		Cursor c = getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[] { "_id", "created", "comment", "name", "image", "uid" }, "feed_id like ? and mdelete = 0",new String[]{String.valueOf(postId)}, "created desc");

		// changeCursor reuses the adapter and closes its previous cursor, so the list keeps its
		// scroll state across refreshes.
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(this, c, true);
		} else {
			commentAdapter.changeCursor(c);
		}
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_comment_post, null);

        TextView feedDetail = header.findViewById(R.id.item_feed_detail);
        TextView feedDate = header.findViewById(R.id.item_feed_date);
        ImageView feedImage = header.findViewById(R.id.item_feed_image);
        ImageView feedIcon = header.findViewById(R.id.item_feed_icon);
        Button likeButton = header.findViewById(R.id.feed_like_button);
        ImageButton shareButton = header.findViewById(R.id.feed_share_button);
        Button commentButton = header.findViewById(R.id.feed_comment_button);
        Button header_commentButton = null;
		if(this.headerView!=null){
            header_commentButton =this.headerView.findViewById(R.id.feed_comment_button);
            if(cardName!=null)((TextView)this.headerView.findViewById(R.id.item_feed_title)).setText(cardName);
        }
		int like_count = 0;
		int comment_count = 0;
        // Strips "OL" from cardId, so "OL12" gives ".../client/getcardimg/12/icon". A null cardId
        // would throw here.
        String iconUrl = ApiConfig.BASE_URL + "client/getcardimg/"+cardId.replace("OL", "")+"/icon";

		String []projection = new String[]{
				"mliked",
				"liked",
				"commented",
				"comment_count",
				"like_count",
				"detail",
				"created",
				"image_url",
				"link",
				"feed_id"
				};
		String where = "feed_id like ?";
		
		String[] selectionArgs  = new String[]{postId};
		ContentResolver cs = this.getContentResolver();
		cursor = cs.query(CardProvider.FEEDS_URI, projection, where, selectionArgs, null);


		// isFirst records whether this is the first call, because shareListener is created only
		// here.
		boolean isFirst = false;
		if (this.shareListener != null) {
			shareListener.setCursor(cursor);
		} else {
			isFirst = true;
			shareListener = new ShareClickListener(cursor,this);
		}
		if (this.likeListener != null) {
			likeListener.setCursor(cursor);
		} else {
			likeListener = new LikeClickListener(cursor, likeButton);
		}

		likeButton.setOnClickListener(likeListener);
		shareButton.setOnClickListener(shareListener);

		if (cursor.moveToFirst()) {
			feedDetail.setText(cursor.getString(cursor.getColumnIndex("detail")));
			int time = cursor.getInt(cursor.getColumnIndex("created"));

            feedDate.setText(AppUtils.formatFeedDate(time, locale));

            String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			String linkUrl = cursor.getString(cursor.getColumnIndex("link"));
			boolean liked = cursor.getInt(cursor.getColumnIndex("liked"))==1;
			int ml = cursor.getInt(cursor.getColumnIndex("mliked")) ;
			// mliked overrides the server flag. A value of 0 defers to liked, 2 forces liked, and
			// any other value shows the post as not liked. For example, liked=1 with mliked=1
			// shows not liked.
			liked = (ml == 0 && liked) || (ml == 2);
			boolean commented = cursor.getInt(cursor.getColumnIndex("commented"))==1;
			like_count = cursor.getInt(cursor.getColumnIndex("like_count"));
			comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));

			if (liked) {
				likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                likeButton.setSelected(true);
			} else {
				likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                likeButton.setSelected(false);
			}
			
			// The comment button is hidden for cards whose has_commentpost is not 1.
			if(!isCommentPostEnabled(cardId)) commentButton.setVisibility(View.GONE);

			if (commented) {
				commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                commentButton.setSelected(true);
			} else {
				commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                commentButton.setSelected(false);
			}
			if(header_commentButton!=null){
				if (commented) {
					header_commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                    header_commentButton.setSelected(true);
				} else {
					header_commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                    header_commentButton.setSelected(false);
				}
			}
			
			setLikeCountText(likeButton, like_count);
			setCommentCountText(commentButton, comment_count);
			
			if(header_commentButton!=null)
			setCommentCountText(header_commentButton, comment_count);
			
			Log.d("devlog imageurl0", imageUrl+ ";");
			// URLs of two characters or fewer are treated as no image, and the image view is
			// hidden.
			if(imageUrl!=null && !imageUrl.isEmpty() && imageUrl.length() > 2){
			imageUrl = buildImageUrl(imageUrl);
			Log.d("devlog imageurl1", imageUrl+ ";");
	        // The feed image is requested at 600 by 600 and the icon below at 0 by 0, with a
	        // placeholder drawable shown until each loads.
	        imageLoader.load(imageUrl,feedImage, this.getResources().getDrawable(R.drawable.ic_cover_waiting),600,600);
			feedImage.setOnClickListener(new ImageClickListener(linkUrl,imageUrl,this));
			}else{
	        feedImage.setOnClickListener(null);	
	        feedImage.setVisibility(View.GONE);
			}
	        imageLoader.load(iconUrl,feedIcon, this.getResources().getDrawable(R.drawable.ic_title_app),0,0);
		}
		
		// The loader args start paging at to = 0. Any earlier header is removed before the new one
		// is added, so the list holds at most one header.
		if (isFirst) {
			Bundle bundle = new Bundle();
			bundle.putString("pid", postId);
			bundle.putLong("to", 0);
			getSupportLoaderManager().initLoader(1, bundle, this);

			if(this.headerView!=null)
				feedList.removeHeaderView(this.headerView);
			
			headerView = header;
            if(cardName!=null)((TextView)headerView.findViewById(R.id.item_feed_title)).setText(cardName);
            
			feedList.addHeaderView(header);
			feedList.setAdapter(commentAdapter);
			feedList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CommentAdapter mAdapter = TestCommentActivity.this.commentAdapter;
					Cursor c = mAdapter.getCursor();
					// Position 0 is the header view, so list positions are one ahead of cursor
					// rows; the header itself has none.
					if (position < 1) return;
					c.moveToPosition(position - 1);
						String sBody = c.getString(c.getColumnIndex("image"));
						
						String cardurl = null;
						if(sBody!=null&&!sBody.isEmpty()) cardurl = buildImageUrl(sBody);
						
						Log.d("devlog imageurl", cardurl+ ";");
						if(cardurl!=null && !cardurl.isEmpty()){
						Intent intent = new Intent(activity, ImageFullViewActivity.class);
						Bundle extras = new Bundle();
						extras.putString("cardurl",cardurl);
						extras.putString("cardid", cardId);
						intent.putExtras(extras);
						startActivity(intent);
						}
				}
			});

			feedList.setSelection(0);

			// Modal multi-choice mode routes long-press selection to onItemCheckedStateChanged and
			// the action mode callbacks of this activity.
			feedList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			feedList.setMultiChoiceModeListener(this);
		}
	}

	/**
	 * A count of zero or less shows no text. A positive count uses the plural string, so 1 and 5
	 * can pick different forms.
	 */
	private void setCommentCountText(Button button, int count) {
		if (count <= 0) {
			button.setText("");
		} else {
			button.setText(getResources().getQuantityString(R.plurals.comment, count, count));
		}
	}

	private void setLikeCountText(Button button, int count) {
		if (count <= 0) {
			button.setText("");
		} else {
			button.setText(getResources().getQuantityString(R.plurals.like, count, count));
		}
	}

	/**
	 * Builds BASE_URL + sBody + "?token=T&uuid=U". Paths containing "post" get the screen
	 * densityDpi inserted before the last segment. With 480 dpi, "a/post/x.jpg" becomes
	 * "a/post/480/x.jpg".
	 */
	public String buildImageUrl(String sBody) {
        String format = ApiConfig.BASE_URL;
        format = format + "%s" +"?token="+"%s"+"&uuid="+"%s";
        String token =  ApiClient.getToken(this);
        String uuid =  ApiClient.getUuid(this);
        DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenDensity = metrics.densityDpi;
		
		// post images are served per screen density
		if(sBody.contains("post")){
			String [] paths = sBody.split("/");
			
			paths[paths.length-1] = screenDensity+ "/"+paths[paths.length-1];
			
			sBody = TextUtils.join("/", paths);
		}
		String cardurl = String.format(format, sBody,token,uuid);
        // If sBody already carries "?time=", the token becomes "&token=" so the URL keeps one "?".
        // Then "/480/" is inserted before "?time=". For example, "img/1?time=9" becomes
        // "img/1/480/?time=9&token=T&uuid=U".
        cardurl = cardurl.contains("?time=")?cardurl.replace("?token=", "&token="):cardurl;

		cardurl = cardurl.replace("?time=", "/"+screenDensity+"/?time=");

		return cardurl;
	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The card keys are saved only when postId is set. onCreate reads the same keys, including
		// the spelling "currrentTempImage", so a key renamed here must be renamed there too.
		if (postId != null) {
			outState.putString("pid", postId);
			outState.putString("cardid", cardId);
			outState.putString("cardname", cardName);
		}
		
		if (pendingImage != null){
            // The attachment's toString value is what onCreate passes back to the ImageAttachment
            // constructor on restore.
            outState.putString("currentImageUri", pendingImage.toString());
			}
        else
            outState.putString("currentImageUri", null);
		
		if (tempImagePath != null) {
			outState.putString("currrentTempImage", tempImagePath);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		setContentView(R.layout.activity_comment_post);
		setSupportActionBar((Toolbar) findViewById(R.id.mToolbar));
        ColorStateList colorStateList = new ColorStateList(new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {-android.R.attr.state_selected},
        },
                new int[] {
                        ResourcesCompat.getColor(this.getResources(),R.color.main_color, null),
                        Color.parseColor("#929292")
                }
        );
		Intent i = null;
		// On a fresh start the card name comes from the cards table. It falls back to "" when no
		// row matches, so the title is never null.
		if (savedInstanceState == null) {
			i = getIntent();
			postId = i.getStringExtra("pid");
			cardId = i.getStringExtra("cardid");
			
			ContentResolver cr = getContentResolver();
			String [] projection = new String[]{"name"};
			String selection = "card_id like ? ";
            String[] selectionArgs = new String[] {cardId };
			Cursor c = cr.query(CardProvider.CARDS_URI, projection, selection, selectionArgs,null);
			 
			if(c!=null && c.moveToNext()){
				cardName = c.getString(0);
			}else{
				cardName = "";
			}

		} else {
			postId = savedInstanceState.getString("pid");
			cardId = savedInstanceState.getString("cardid");
			cardName = savedInstanceState.getString("cardname");

			String imageUri = savedInstanceState.getString("currentImageUri");
			if (imageUri != null) {
				pendingImage = new ImageAttachment(this, imageUri);
				// These views are looked up here because the field lookups further down have not
				// run yet on this path.
				if(addImageButton==null)addImageButton = findViewById(R.id.msg_add_image);
				addImageButton.setImageBitmap(pendingImage.getBitmap());
			}
			
			
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			if (tempImagePath != null) {
				if(addImageButton==null)addImageButton = findViewById(R.id.msg_add_image);
				if(addImageButton!=null) Glide.with(this).load(
						new File(tempImagePath)).into(addImageButton);
			}
		}

		
		feedList = findViewById(R.id.feedlist);

		sendButton = findViewById(R.id.msg_send_button);
        addImageButton = findViewById(R.id.msg_add_image);
		
		commentText = findViewById(R.id.msg_comment_text);
		// Send starts disabled. Only the text watcher, an image result or a restored temp image
		// turn it on.
		sendButton.setEnabled(false);

		commentText.addTextChangedListener(new TestCommentTextWatcher(this));
		
		if(!isCommentPostEnabled(cardId)) {
			sendButton.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
			commentText.setVisibility(View.GONE);
		}
		
		// The "showkeyarg" extra is read only on a fresh start. onLoadFinished then opens the
		// keyboard once.
		if(savedInstanceState==null && getIntent()!=null)
			showKeyboard = getIntent().getBooleanExtra("showkeyarg", false);

		

		if(savedInstanceState!=null){
            String imageUri = savedInstanceState.getString("currentImageUri");
			Log.d("devlog save cardhome uri:", String.valueOf(imageUri));
			if (imageUri != null) {
				pendingImage = new ImageAttachment(activity, imageUri);
				addImageButton.setImageBitmap(pendingImage.getBitmap());
			}
			
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			if (tempImagePath != null) {
				// A restored temp image alone is enough to send, so the button is enabled even
				// with empty text.
				sendButton.setEnabled(true);
				Glide.with(this).load(
						new File(tempImagePath)).into(addImageButton);
			}
		}
		else
			Log.d("devlog save cardhome save", "null");

		// find the retained fragment on activity restarts
		FragmentManager fm = getSupportFragmentManager();
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");

		// create the fragment the first time
		if (taskFragment == null) {
			// add the fragment
			taskFragment = new TaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(this.cardName);
        
		if(this.headerView!=null) {
            ((TextView)this.headerView.findViewById(R.id.item_feed_title)).setText(cardName);
        }
        imageLoader = ImageLoader.getInstance(this);

		setupFeedList();
		addImageButton.setOnClickListener(new TestCommentPickImageListener(this));

		sendButton.setOnClickListener(new TestCommentSubmitListener(this));
	}


	/**
	 * Handles a tap on the feed image. A link starting with "http" opens through ACTION_VIEW, and
	 * anything else opens the built image URL in ImageFullViewActivity with a slide transition.
	 */
	class ImageClickListener implements View.OnClickListener {
		private String url;
		private String imageUrl;
		private Context context;
		public ImageClickListener(String link, String imageUrl,
				Context context) {
			this.url = link;
			this.imageUrl = imageUrl;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			if(url != null && url.startsWith("http")){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);}else{
				Log.d("devlog imageurl2", imageUrl+ ";");
				Intent intent = new Intent(context, ImageFullViewActivity.class);
				Bundle extras = new Bundle();
				extras.putString("cardurl",imageUrl);
				extras.putString("cardid", cardId);
				intent.putExtras(extras);
				startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.right_to_left_re,R.anim.right_to_left);
			}
			
		}

	}

	/**
	 * Shares the post URL as EXTRA_TEXT and the detail as EXTRA_SUBJECT. It also reports a "share"
	 * action on a separate thread, because sendFeedAction goes through ApiClient.
	 */
	class ShareClickListener implements View.OnClickListener, Runnable {
		private Cursor cursor;
		private Activity activity;

		public ShareClickListener(Cursor c, Activity activity) {
			this.cursor = c;
			this.activity = activity;
		}
		public void setCursor(Cursor c) {
			this.cursor = c;
		}
		@Override
		public void onClick(View v) {
			// Moving to the first row also positions the cursor that run() reads on the other
			// thread.
			cursor.moveToFirst();
			String body = cursor.getString(cursor.getColumnIndex("detail"));
			String id = cursor.getString(cursor.getColumnIndex("feed_id"));
			String contentUrl = ApiConfig.BASE_URL + "onlinecard/post/" + id;

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					contentUrl);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, body);
			new Thread(this).start();
			startActivity(shareIntent);
		}

		@Override
		public void run() {
			String id = cursor.getString(cursor.getColumnIndex("feed_id"));
			ApiClient api = new ApiClient(activity, ApiConfig.API_URL);
			api.sendFeedAction(id, "share");
		}
	}

	/**
	 * Toggles the like state on screen and in the feed row, then hands the change to FeedSyncTask
	 * through the TaskFragment. The activity, passed as the CardEventListener, then gets
	 * onPostExecute and rebuilds the list.
	 */
	class LikeClickListener implements View.OnClickListener {
		private Cursor cursor;
		private Button likeButton;

		public LikeClickListener(Cursor c, Button likeButton) {
			this.cursor = c;
			this.likeButton = likeButton;
		}

		private void executeTask(String fid, boolean like) {
			Bundle b = new Bundle();
			b.putString("card_id", cardId);
			b.putString("feed_id", fid);
			b.putBoolean("like", like);

			FeedSyncTask st = new FeedSyncTask(activity,(CardEvents.CardEventListener) activity);
			taskFragment.executeTask(b, st);

		}

		public void setCursor(Cursor c) {
			this.cursor = c;
		}

		@Override
		public void onClick(View v) {
			boolean isLiked = false;
			Button btn =(Button) v;
			if (cursor != null) {
				cursor.moveToFirst();
				int liked = cursor.getInt(cursor.getColumnIndex("liked"));
				isLiked = liked == 1;
				
				int ml = cursor.getInt(cursor.getColumnIndex("mliked"));
				// The shown state is worked out the same way as in setupFeedList, so the toggle
				// flips what the user sees.
				isLiked = (ml == 0 && isLiked) || (ml == 2);
				
				// count is one more than the stored count. An unlike writes count-2 and a like
				// writes count. With 5 stored likes, an unlike writes 4 and a like writes 6.
				int count = cursor.getInt(cursor.getColumnIndex("like_count"))+1;
				String id = cursor.getString(cursor.getColumnIndex("feed_id"));
				ContentValues cv = new ContentValues();
				if (isLiked) {
					cv.put("like_count", (count-2));
					// An unlike stores the raw liked value as mliked. A raw 1 then gives mliked 1,
					// shown not liked, and a raw 0 gives mliked 0, which follows liked=0.
					cv.put("mliked",liked);
					setLikeCountText(likeButton, count-2);
					btn.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(),R.drawable.ic_like_gbutton), null, null, null);
                    btn.setSelected(false);
					executeTask(id, false);
				} else {
					// (liked+2)%3 maps a raw 0 to 2, forced liked, and a raw 1 to 0, which follows
					// liked=1. Either way the post shows as liked.
					liked = (liked+2)%3;
					cv.put("like_count", (count));
					cv.put("mliked",liked);
					setLikeCountText(likeButton, count);
					btn.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(),R.drawable.ic_like_cbutton), null, null, null);
                    btn.setSelected(true);
                    executeTask(id,true);
                }
				ContentResolver cr = getContentResolver();
				// The provider update makes the next setupFeedList requery show the toggled state
				// before the server answers.
				cr.update(CardProvider.FEEDS_URI, cv, "feed_id like ? ", new String[]{id});
			}
		}
	}

	@Override
	public void onPostExecute(Object result) {
		// result must be a Bundle. The list is rebuilt from the provider whatever its status.
		Bundle bundle = (Bundle) result;
		boolean status = bundle.getBoolean("status");

		setupFeedList();
	}

	@Override
	public void onProgressUpdate(Bundle bundle) {
	}

	/**
	 * Restarts loader 1 from the first page (to = 0) with the activity's postId. deleteChecked
	 * uses it after soft-deleting comments.
	 */
	static void restartCommentLoader(TestCommentActivity activity) {
		Bundle b = new Bundle();
		b.putString("pid", activity.postId);
		b.putLong("to", 0);
		activity.getSupportLoaderManager().restartLoader(1, b, activity);
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onAllFinished() {
	}
	@Override
	public void onAttatchAgain() {
	}

	/**
	 * position counts the header as 0. Rows not written by the current user are unchecked at once,
	 * so they never enter checkedIds.
	 */
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		/*
		 * Only the current user's own comments can be selected.
		 */
		if (checked) {
			if (CommentAdapter.isOwnComment(commentAdapter, position)) {
				commentAdapter.markChecked(position);
			} else
				feedList.setItemChecked(position, false);
		} else {
			if (CommentAdapter.isOwnComment(commentAdapter, position))
				commentAdapter.unmarkChecked(position);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning true starts the action mode with the delete menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_menu, menu);

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_delete:
			// Soft-deletes the selected comments and then closes the mode, which clears the
			// selection through onDestroyActionMode.
			commentAdapter.deleteChecked();
			mode.finish();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.d("destroy action", mode.getMenu().toString());
		// Clearing here keeps a cancelled selection from carrying into the next action mode.
		if (commentAdapter != null)
			commentAdapter.clearChecked();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		if (itemid == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds comment rows and tracks the checked rows. checkedIds maps list positions, which are
	 * offset by one for the header, to comment _id values. bindView also drives paging by asking
	 * for older comments when the last row is bound.
	 */
	class CommentAdapter extends CursorAdapter {
		private final Context context;
		private final LayoutInflater inflater;
		private ContentResolver resolver;
		private NameFormatter nameFormatter;
		private SparseArray<String> checkedIds = new SparseArray<String>();
		private String currentUid;
		private int loadedCount = 0;
		private Locale locale;


		public CommentAdapter(Context context, Cursor cursor,
				boolean autoRequery) {
			super(context, cursor, autoRequery);
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			nameFormatter = new NameFormatter();

            locale = TestCommentActivity.this.getResources().getConfiguration().locale;

            // The first account entry is compared with each row's uid to decide which comments the
            // user may select.
            currentUid = AccountStore.getAccount(context)[0];
			resolver = context.getContentResolver();
		}

		// true when the comment at this list position was written by the current user
		static boolean isOwnComment(CommentAdapter c, int position) {
			Cursor cursor = c.getCursor();
			boolean result = false;
			// Position 0 is the header and an empty cursor has no rows, so both give false.
			if (cursor != null && cursor.getCount() > 0 && position > 0) {
				cursor.moveToPosition(position - 1);
				final String uid = cursor.getString(cursor.getColumnIndex("uid"));
				result = c.currentUid.contentEquals(uid);
			}
			return result;
		}

		/**
		 * Stores the comment _id under its list position. Marking the same position twice keeps
		 * one entry.
		 */
		public void markChecked(int position) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position - 1);
			cursor.getString(cursor.getColumnIndex("_id"));
			checkedIds.put(position, cursor.getString(cursor.getColumnIndex("_id")));
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long created = cursor.getLong(cursor.getColumnIndex("created"));

			// request the next page when the last row is bound
			if (cursor.getPosition() == this.getCount()-1 && loadedCount != this.getCount()) {
				loadedCount = this.getCount();
				((CommentLoadListener) this.context).onLoadMore(created);
			}

			ViewHolder holder = (ViewHolder)view.getTag();
			
			String imageurl = cursor.getString(cursor.getColumnIndex("image"));
			// Values of eight characters or fewer count as no image, and the image view is hidden
			// for that row.
			if(imageurl!=null && imageurl.length()>8){
				imageurl = buildImageUrl(imageurl);

				holder.image.setVisibility(View.VISIBLE);
		        imageLoader.load(imageurl,holder.image, TestCommentActivity.this.getResources().getDrawable(R.drawable.ic_cover_waiting)
		        		,0,0);
			}
			else{
				holder.image.setVisibility(View.GONE);
		    }

			String comment = (Html.fromHtml(cursor.getString(cursor.getColumnIndex("comment")),Html.FROM_HTML_MODE_LEGACY)).toString() ;
			holder.commentText.setText(comment);
            comment = cursor.getString(cursor.getColumnIndex("comment"));
			holder.commentText.setText(comment);
			holder.username.setText(nameFormatter.format(cursor.getString(cursor.getColumnIndex("name"))));
			holder.commentTime.setText(AppUtils.formatCommentTime(cursor.getInt(cursor.getColumnIndex("created")),this.locale));
		}

		/**
		 * Marks each checked comment mdelete=1 rather than removing it. It then requeries the same
		 * filtered query so the deleted rows leave the list at once, and restarts loader 1.
		 */
		public void deleteChecked() {
			for (int i = 0; i < checkedIds.size(); i++) {
				int position = checkedIds.keyAt(i);
				String id = checkedIds.get(position);

				ContentValues values = new ContentValues();
				values.put("mdelete",1);
				String selection = " _id like ?";
				String [] selectionArgs = new String[]{id};
				resolver.update(CardProvider.POST_COMMENT_URI, values, selection, selectionArgs);
			}
			checkedIds.clear();
			Cursor cursor = TestCommentActivity.this.getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[] { "_id", "created", "comment", "name", "image", "uid" }, "feed_id like ? and mdelete = 0",new String[]{String.valueOf(postId)}, "created desc");
			this.changeCursor(cursor);
			
			restartCommentLoader(TestCommentActivity.this);
		}

		public void unmarkChecked(int position) {
			checkedIds.remove(position);
		}

		public void clearChecked() {
			checkedIds.clear();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each row's views are found once and kept in a ViewHolder tag, which bindView reads
			// back.
			View view = inflater.inflate(R.layout.item_post_comment, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.username = view.findViewById(R.id.post_username);
			holder.commentText = view.findViewById(R.id.post_comment);
			holder.commentTime = view.findViewById(R.id.post_comment_time);
			holder.image = view.findViewById(R.id.post_image);
			
			view.setTag(holder);
			return view;
		}
		class ViewHolder {
			TextView username, commentText, commentTime;
			ImageView image;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String pid = args.getString("pid");
		long to = args.getLong("to");
		if(id==1)
			return new CommentLoader(this, pid, to);
		else{
		sendButton.setEnabled(false);
		String msg = args.getString("msg");

			// A pending attachment takes precedence over tempImagePath. With neither set, the
			// comment is posted without an image.
			if(pendingImage == null){
				if(tempImagePath == null){
					return new PostCommentLoader(this, pid, msg, null);
				}else{
					return new PostCommentLoader(this, pid, msg,tempImagePath);
				}
			}else{
				String path = pendingImage.getPath();
				return new PostCommentLoader(this, pid, msg,path);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// A null cursor means the load failed. An error message is shown and send is re-enabled so
		// the user can retry.
		if(data==null){
			AppUtils.showMessage(getResources().getString(R.string.MSG_NETWORK_ERROR),this);
			if(!sendButton.isEnabled())
				sendButton.setEnabled(true);
		} else {
		// A finished post from loader 2 leaves send disabled. That case clears the text, hides the
		// keyboard, resets the image button and drops both attachment fields.
		if(loader.getId()==2 &&!sendButton.isEnabled()){
			commentText.setText("");

            InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
			sendButton.setEnabled(false);
			addImageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_add_image));

			tempImagePath = null;
			pendingImage = null;
		}
		setupFeedList();
		
		commentAdapter.notifyDataSetInvalidated();
		commentAdapter.notifyDataSetChanged();
		
		if(showKeyboard){
			// The keyboard request is posted to the handler queue so it runs after this callback
			// returns. The flag is then cleared so the keyboard opens only once.
			new Handler().post(new TestCommentKeyboardRunnable(this));
			showKeyboard = false;
		}
		}
		
		// The post loader is dropped after its own result, so a finished post is not delivered to
		// onLoadFinished again; a comment list load finishing first leaves a post in flight.
		if(loader.getId()==2)
			getSupportLoaderManager().destroyLoader(2);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onLoadMore(long to) {
		Bundle b = new Bundle();
		b.putString("pid", postId);
		b.putLong("to", to);
		getSupportLoaderManager().restartLoader(1, b, this);	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to request 3473 is used. Its data URI path becomes the
		// attachment, is shown on the image button, and enables send.
		if (requestCode == 3473 && resultCode == RESULT_OK) {
			imageUri = data.getData();
			tempImagePath = imageUri.getPath();
			Glide.with(this).load(
					new File(imageUri.getPath())).into(addImageButton);
			sendButton.setEnabled(true);
		}
	}
}
