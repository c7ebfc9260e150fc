/*
 * A RelativeLayout base class for a solitaire game screen. It hosts the menu bar and draws the
 * table background, and it turns raw touches into drag-start, drop and tap hooks that a subclass
 * overrides (here they are empty). It also opens one centered overlay panel at a time: the game
 * description, statistics, the daily-challenge calendar or card styles. Several pieces of state
 * are shared across methods. The trailing four settingsItems are addressed by offset from the end,
 * and the date fields plus noUndoHint tie a deal to the DAILY row that recordWin updates. The
 * nearby client built on attach feeds the parallel endpoint lists. init must run before the view
 * is attached, and buildMenuItems must run before any preference or setting method.
 */
package com.tormetia.solitaire;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.b_2;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

/**
 * The implemented interfaces supply the overridden a and b callbacks further down. buildApiClient
 * registers this object as two listeners, and the discovery, advertising and connection-request
 * calls pass it as the others.
 */
public class GameLayout extends RelativeLayout implements com.google.android.gms.common.api.c.b,
		com.google.android.gms.common.api.c.c_2, com.google.android.gms.nearby.connection.a.a_2,
		com.google.android.gms.nearby.connection.a.b, com.google.android.gms.nearby.connection.a.c {
	/**
	 * Created in init and added as a child on attach. It receives settingsItems in buildMenuItems
	 * and statsItems in onAttachedToWindow. Double tap toggles its visibility, and setNoUndoHint
	 * edits its iconCodes.
	 */
	public GameMenuView menuView;
	
	/**
	 * Left empty here. loadRankings matches an incoming result to a field by comparing the queried
	 * id against these with equalsIgnoreCase, so two equal ids would both take the same rank.
	 */
	public String timeLeaderboardId = "";
	public String scoreLeaderboardId = "";
	public String totalScoreLeaderboardId = "";
	
	/**
	 * -1 means no rank has been loaded; loadRankings writes a stats subtitle only when the stored
	 * rank is above -1.
	 */
	public long timeRank = -1;
	public long scoreRank = -1;
	public long totalScoreRank = -1;
	
	int spareCounter = 0;
	/**
	 * The date a deal belongs to, with dateMonth zero-based as in Calendar.MONTH (January is 0).
	 * startNewGame sets today's date and showOptionsDialog sets the picked calendar day. recordWin
	 * uses these three fields with gameIndex as the DAILY row key.
	 */
	public int dateDay = 0;
	public int dateMonth = 0;
	public int dateYear = 0;
	public String saveKey = "";
	
	/**
	 * Picks the description text and the stats keys. Values below 2 switch the stats panel to its
	 * three-section layout and make showOptionsDialog pick variant 1.
	 */
	public int gameIndex = 0;
	/**
	 * Set by showOptionsDialog to 1 when gameIndex is below 2 and to 0 otherwise, then passed to
	 * loadGame in network mode.
	 */
	public int gameVariant = 0;
	/**
	 * 1 marks a no-undo, no-hint deal and any other value a regular deal. Change it only through
	 * setNoUndoHint so the menu icons follow. recordWin uses it to pick which win column to
	 * increment.
	 */
	public int noUndoHint = 0;
	/**
	 * When true, the panels neither show nor hide ads, getBackAsUndoValue returns 0, and a daily
	 * pick is loaded through the activity instead of dealt here.
	 */
	public boolean networkMode = false;
	/**
	 * showOptionsDialog sets this to true for each daily pick and back to false just before
	 * loadGame in network mode.
	 */
	public boolean shouldReset = true;
	
	public int timerMode = 0;
	public int elapsedSeconds = 0;
	
	public int moveCount = 0;
	public int gameScore = 0;
	
	public int screenHeight = 0;
	public int screenWidth = 0;
	
	public String gameName = "";
	
	/**
	 * Reused by every onDraw pass so drawing allocates no rectangles; textBounds receives the
	 * measured hint text.
	 */
	public Rect boundsRect = new Rect(0,0,0,0);
	public Rect cellRect = new Rect(0,0,0,0);
	public Rect textBounds = new Rect(0,0,0,0);
	
	public RectF tempRectF = new RectF(0,0,0,0);
	public RectF altRectF = new RectF(0,0,0,0);
	
	/**
	 * Configured once in init; onDraw overwrites its style, size and colour on each pass.
	 */
	public final Paint paint = new Paint();
	
	/**
	 * Scales the drag offset in onTouchEvent: the dragged stack sits up and left by 10% of this
	 * width.
	 */
	public int cardWidth = 0;
	public int cardHeight = 0;
	
	/**
	 * Thresholds in onTouchEvent are fractions of these sizes. While they are 0, any nonzero move
	 * counts and no release passes the tap test, because the limit becomes 0.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	
	public int boardLeft = 0;
	public int boardTop = 0;
	public LabelView timerLabel;
	
	/**
	 * When false, touches are still consumed and can still close an open overlay, but they reach
	 * neither the gesture detector nor the drag logic.
	 */
	public boolean inputEnabled = true;
	
	/**
	 * The single open panel. Each show method replaces this reference. Close buttons, a touch
	 * anywhere on the layout and a daily pick remove it and set it to null, which is what
	 * onTouchEvent checks.
	 */
	public _BackgroundLayout overlayLayout;
	
	/**
	 * settingsItems ends with the four items from buildMenuItems; statsItems gets three items per
	 * attach, and loadRankings writes subtitles at indices 0 to 2.
	 */
	public ArrayList<MenuItem> settingsItems = new ArrayList<MenuItem>();
	public ArrayList<MenuItem> statsItems = new ArrayList<MenuItem>();
	
	/**
	 * Null until init runs; nearly every method dereferences it.
	 */
	public GameActivity activity = null;
	public boolean winHandled = false;
	
	/**
	 * Counts moves beyond the jitter threshold since the last ACTION_DOWN; five or more rule out a
	 * tap on release.
	 */
	public int touchMoveCount = 0;
	public boolean wasTapped = false;
	public int pendingTaps = 0;
	
	/**
	 * start holds the press point, end the latest point, and delta is end minus start. last is the
	 * point of the last move that passed the threshold.
	 */
	public float touchStartX;
	public float touchEndX;
	public float touchStartY;
	public float touchEndY;
	public float deltaX;
	public float lastX;
	public float deltaY;
	public float lastY;
	
	/**
	 * Child view showing the cards being dragged. onTouchEvent moves it with the finger. On a tap,
	 * a new press or after a drop it calls returnCards and removes it.
	 */
	public CardStackView dragView;
	
	public Timer timer;
	
	public ArrayList<ScoreRecord> historyEntries = new ArrayList<ScoreRecord>();
	
	public GestureDetector gestureDetector = null;
	
	/**
	 * lanRole 1 makes a(Bundle) start advertising and makes the connection-request callback take
	 * its first branch. lanRole 2 starts discovery. Both connectCount and lanRole are reset to 0
	 * on each attach.
	 */
	public int connectCount = 0;
	public int lanRole = 0;
	
	/**
	 * Rebuilt by buildApiClient on every attach; disconnectLan acts on it only when it is
	 * non-null.
	 */
	public com.google.android.gms.common.api.c apiClient = null;
	/**
	 * Empty while no endpoint is stored. It is set only when the request call made for role 1
	 * reports status.e() as true, and disconnectLan clears it.
	 */
	public String connectedEndpoint = "";
	/**
	 * Parallel lists: a name and an id found together share one index, and both are cleared
	 * together.
	 */
	public ArrayList<String> foundEndpointNames = new ArrayList<String>();
	public ArrayList<String> foundEndpointIds = new ArrayList<String>();
	
	
	/**
	 * Only calls super. init(Context) must be called before attachment, because onAttachedToWindow
	 * and the touch handling use activity, menuView and gestureDetector.
	 */
	public GameLayout(Context context) {
		super(context);
		
	}
	
	/**
	 * The orientation item is third from the end, so this throws IndexOutOfBoundsException if
	 * buildMenuItems has not run.
	 */
	public int getOrientationValue(){
		return settingsItems.get(settingsItems.size() - 3).value;
	}
	
	/**
	 * The sound item is second from the end; onSettingChanged passes this value to playMusic.
	 */
	public int getSoundValue(){
		return settingsItems.get(settingsItems.size() - 2).value;
	}

	/**
	 * Builds the four trailing settings items in a fixed order that getOrientationValue,
	 * getSoundValue, getBackAsUndoValue, onSettingChanged and the preference methods address by
	 * offset from the end, so the order must not change. Calling it twice appends a second set and
	 * the offsets then point at the newer copies.
	 */
	public void buildMenuItems(){
		// Back-as-undo item, default value 1; getBackAsUndoValue reads it fourth from the end.
		settingsItems.add(new MenuItem());
		settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_backbuttonasundo);
		settingsItems.get(settingsItems.size() - 1).kind = 1;
		settingsItems.get(settingsItems.size() - 1).mode = 2;
		settingsItems.get(settingsItems.size() - 1).value = 1;
		
		settingsItems.add(new MenuItem());
		// The three options are added in a fixed order; loadCardPreferences stores the chosen
		// value under "orientation" with default 0.
		settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_orientation);
		settingsItems.get(settingsItems.size() - 1).kind = 1;
		settingsItems.get(settingsItems.size() - 1).mode = 1;
		settingsItems.get(settingsItems.size() - 1).value = 0;
		settingsItems.get(settingsItems.size() - 1).options.add(activity.getString(R.string.id_auto));
		settingsItems.get(settingsItems.size() - 1).options.add(activity.getString(R.string.id_Landscape));
		settingsItems.get(settingsItems.size() - 1).options.add(activity.getString(R.string.id_Portraitt));
		
		settingsItems.add(new MenuItem());
		settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_Sound);
		settingsItems.get(settingsItems.size() - 1).kind = 1;
		settingsItems.get(settingsItems.size() - 1).mode = 2;
		settingsItems.get(settingsItems.size() - 1).value = 1;
		
		
		// The card setup entry has no value. onSettingChanged opens the card style panel when this
		// last position changes.
		settingsItems.add(new MenuItem());
		settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_CardSetup);
		settingsItems.get(settingsItems.size() - 1).kind = 1;
		
		
		// The menu gets the same list object, not a copy, so value changes made through either
		// side are seen by both.
		menuView.settingsItems = settingsItems;
	}

	/**
	 * Shows the rules text for the current gameIndex in a scrollable panel.
	 */
	public void showGameDescription() {
		if(!networkMode)
			activity.showAd(this);
		
		overlayLayout = new _BackgroundLayout(activity);

		overlayLayout.mode = 2;
		// Panel side from the screen. For a 1080x1920 portrait screen, size = 1080 * 0.9 = 972.
		// For 1920x1080 landscape, size = 1080 / 1.2 = 900.
		int size = 0;
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = (int) (activity.cardRenderer.screenWidth * 0.9);
		} else {
			size = (int) (activity.cardRenderer.screenHeight / 1.2f);
		}
		
		OutlinedButton close = new OutlinedButton(activity);
		close.setText("s");
		final GameLayout self = this;
		// The close order matters: children are removed, the panel leaves the layout, and the
		// field is nulled so onTouchEvent stops treating a panel as open.
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.playClickSound();
				if(!networkMode)
				activity.hideAd(self);
				overlayLayout.removeAllViews();
				removeView(overlayLayout);
				overlayLayout = null;
				
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// The square button is size/6 wide, for example 162 px when size is 972, and is inset from
		// the right and bottom edges.
		closeParams.setMargins(0, 0, size / 6, size / 24);
		overlayLayout.addView(close, closeParams);
		
		TextView header = new TextView(activity);
		TextView description = new TextView(getContext());
		description.setBackgroundColor(Color.TRANSPARENT);
		description.setTextColor(activity.cardRenderer.accentColor);
		// Indices 3, 4 and 5 share the game3 text; any index outside 0 to 7 leaves the text view
		// empty.
		switch (gameIndex) {
		case 0:
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game0)));
			break;
		case 1:
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game1)));
			break;
		case 2:
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game2)));
			break;
		case 3:	
		case 4:
		case 5:
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game3)));
			break;
		case 6:	
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game6)));
			break;
		case 7:	
			description.setText(Html.fromHtml(getContext()
					.getString(R.string.game7)));
			break;

		}
		description.setVerticalScrollBarEnabled(true);
		// ScrollingMovementMethod lets text longer than the fixed 0.9 x 0.8 box scroll inside it.
		description.setMovementMethod(new ScrollingMovementMethod());
		description.setPadding(10, 10, 10, 10);
		description.setSingleLine(false);
		// Text size in pixels is 5% of size, for example 48.6 px when size is 972.
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.05f);
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
				(int)(size * 0.9f), (int)(size * 0.8f));
		infoParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		infoParams.setMargins(0, size / 7, 0, 0);
		overlayLayout.addView(description, infoParams);
		// The panel is size wide and 1.21 times as tall, for example 972 x 1176.
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				size, (int)(size * 1.21f));
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(overlayLayout, overlayParams);
	}

	/**
	 * Shows lifetime counters read through getGameStat with string keys for the current gameIndex.
	 */
	public void showStats() {
		if(!networkMode)
			activity.showAd(this);
		
		overlayLayout = new _BackgroundLayout(activity);
		overlayLayout.mode = 2;
		int size = 0;
		// Portrait uses 99% of the width here, wider than the other panels' 90%.
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = (int) (activity.cardRenderer.screenWidth * 0.99);
		} else {
			size = (int) (activity.cardRenderer.screenHeight / 1.2f);
		}
		TextView header2 = new TextView(activity);
		header2.setId(R.id.label2_id);
		// The TOTALGAMES line is always shown; the sections below it depend on gameIndex.
		header2.setText(activity.getString(R.string.id_TotalGames) +" : " + activity.getGameStat(gameIndex, "TOTALGAMES"));
		header2.setTextColor(activity.cardRenderer.accentColor);
		header2.setTypeface(CardRenderer.defaultTypeface);
		header2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.045f);
		RelativeLayout.LayoutParams header2Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		header2Params.setMargins(size / 6, size / 18, 0, 0);
		overlayLayout.addView(header2, header2Params);
		
		// Only games with index below 2 get three sections (random, winnable, vegas); other games
		// show one list under the total line.
		if(gameIndex < 2){
		TextView header3 = new TextView(activity);
		header3.setId(R.id.label3_id);
		header3.setText(activity.getString(R.string.id_newrandomgame));
		header3.setTextColor(activity.cardRenderer.accentColor);
		header3.setTypeface(CardRenderer.defaultTypeface);
		header3.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.045f);
		RelativeLayout.LayoutParams header3Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header3Params.addRule(RelativeLayout.BELOW,
				R.id.label2_id);
		header3Params.setMargins(size / 6, size / 70, 0, 0);
		overlayLayout.addView(header3, header3Params);
		}
		
		// The ids set on these views are anchors for later BELOW and LEFT_OF rules, so each id
		// must be unique within the panel.
		ListView list1 = new ListView(activity);
		list1.setId(R.id.view1_id);
		list1.setBackgroundColor(Color.TRANSPARENT);

		ArrayList<String> countList = new ArrayList<String>();
		countList.add(activity.getString(R.string.id_started) +" : " + activity.getGameStat(gameIndex, "RANDOM_STARTED"));
		countList.add(activity.getString(R.string.id_Wins) +" : " + activity.getGameStat(gameIndex, "RANDOM_WIN"));
		// Best times are stored as seconds and shown as mm:ss, so 125 becomes 02:05.
		countList.add(activity.getString(R.string.id_TheBestTime) +" : " + formatTime(activity.getGameStat(gameIndex, "RANDOM_BESTTIME")));
		countList.add(activity.getString(R.string.id_TheBestScore) +" : " + activity.getGameStat(gameIndex, "RANDOM_BESTSCORE"));
		countList.add(activity.getString(R.string.id_TheBestTotalScore) +" : " + activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE"));
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity,
				R.layout.stats_listitem, countList);
		list1.setAdapter(adapter1);
		RelativeLayout.LayoutParams list1Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The first list hangs below the random header when it exists, and directly below the
		// total line otherwise.
		if(gameIndex < 2)
			list1Params.addRule(RelativeLayout.BELOW,R.id.label3_id);
		else
			list1Params.addRule(RelativeLayout.BELOW,R.id.label2_id);
		list1Params.setMargins(size / 5, 0, size / 8, 0);
		overlayLayout.addView(list1, list1Params);
		
		
		if(gameIndex < 2){
		TextView header4 = new TextView(activity);
		header4.setId(R.id.label4_id);
		header4.setText(activity.getString(R.string.id_newwinnablegame));
		header4.setTextColor(activity.cardRenderer.accentColor);
		header4.setTypeface(CardRenderer.defaultTypeface);
		header4.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.045f);
		RelativeLayout.LayoutParams header4Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header4Params.addRule(RelativeLayout.BELOW,
				R.id.view1_id);
		header4Params.setMargins(size / 6, size / 70, 0, 0);
		overlayLayout.addView(header4, header4Params);
		
		ListView list2 = new ListView(activity);
		list2.setId(R.id.view2_id);
		list2.setBackgroundColor(Color.TRANSPARENT);

		ArrayList<String> countList2 = new ArrayList<String>();
		countList2.add(activity.getString(R.string.id_started) +" : " + activity.getGameStat(gameIndex, "WIN_STARTED"));
		countList2.add(activity.getString(R.string.id_Wins) +" : " + activity.getGameStat(gameIndex, "WIN_WIN"));
		countList2.add(activity.getString(R.string.id_TheBestTime) +" : " + formatTime(activity.getGameStat(gameIndex, "WIN_BESTTIME")));
		countList2.add(activity.getString(R.string.id_TheBestScore) +" : " + activity.getGameStat(gameIndex, "WIN_BESTSCORE"));
		countList2.add(activity.getString(R.string.id_TheBestTotalScore) +" : " + activity.getGameStat(gameIndex, "WIN_BESTTOTALSCORE"));
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity,
				R.layout.stats_listitem, countList2);
		list2.setAdapter(adapter2);
		RelativeLayout.LayoutParams list2Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		list2Params.addRule(RelativeLayout.BELOW,R.id.label4_id);
		list2Params.setMargins(size / 5, 0, size / 8, 0);
		overlayLayout.addView(list2, list2Params);
		
		// The vegas section lists started, wins and a running score, with no best values.
		TextView header1 = new TextView(activity);
		header1.setId(R.id.label1_id);
		header1.setText(activity.getString(R.string.id_newvegasgame));
		header1.setTextColor(activity.cardRenderer.accentColor);
		header1.setTypeface(CardRenderer.defaultTypeface);
		header1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.045f);
		RelativeLayout.LayoutParams header1Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header1Params.addRule(RelativeLayout.BELOW,
				R.id.view2_id);
		header1Params.setMargins(size / 6, size / 70, 0, 0);
		overlayLayout.addView(header1, header1Params);
		
		ListView list3 = new ListView(activity);
		list3.setId(R.id.view3_id);
		list3.setBackgroundColor(Color.TRANSPARENT);

		ArrayList<String> countList3 = new ArrayList<String>();
		countList3.add(activity.getString(R.string.id_started) +" : " + activity.getGameStat(gameIndex, "VEGAS_STARTED"));
		countList3.add(activity.getString(R.string.id_Wins) +" : " + activity.getGameStat(gameIndex, "VEGAS_WIN"));
		countList3.add(activity.getString(R.string.id_Score) +" : " + activity.getGameStat(gameIndex, "VEGAS_SCORE"));
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity,
				R.layout.stats_listitem, countList3);
		list3.setAdapter(adapter3);
		RelativeLayout.LayoutParams list3Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		list3Params.addRule(RelativeLayout.BELOW,R.id.label1_id);
		list3Params.setMargins(size / 5, 0, size / 8, 0);
		overlayLayout.addView(list3, list3Params);
		}
		
		// The close button gets an id so the reset button can be placed LEFT_OF it.
		OutlinedButton close = new OutlinedButton(activity);
		close.setId(R.id.view7_id);
		close.setText("s");
		final GameLayout self = this;
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.playClickSound();
				if(!networkMode)
				activity.hideAd(self);
				overlayLayout.removeAllViews();
				removeView(overlayLayout);
				overlayLayout = null;
				
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		closeParams.setMargins(0, 0, size / 6, size / 24);
		overlayLayout.addView(close, closeParams);
		
		OutlinedButton reset = new OutlinedButton(activity);
		reset.setText("v");
		// Reset first asks for confirmation through showChoiceDialog with two listeners.
		reset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.showChoiceDialog(activity.getString(R.string.id_ClearStats), 2,
						new DialogInterface.OnClickListener() {
					      
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After clearing, the panel is torn down and showStats runs again,
								// so the lists are rebuilt from the reset values; this also calls
								// showAd again outside network mode.
								dialog.dismiss();
								activity.playClickSound();
								activity.resetGameStats(gameIndex);
								overlayLayout.removeAllViews();
								removeView(overlayLayout);
								overlayLayout = null;
								showStats();
								
							}
						}, new DialogInterface.OnClickListener() {
					     
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
			}
		});
		RelativeLayout.LayoutParams resetParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		resetParams.addRule(RelativeLayout.LEFT_OF,
				R.id.view7_id);
		resetParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		resetParams.setMargins(0, 0, size / 70, size / 24);
		overlayLayout.addView(reset, resetParams);
		
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				size, (int)(size * 1.21f));
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(overlayLayout, overlayParams);
	}
	
	/**
	 * Builds a month calendar in which each day cell carries that day's win counts. Picking a past
	 * or current day shows its counts and can start a daily deal.
	 */
	public void showDailyChallenges() {
		
		if(!networkMode)
			activity.showAd(this);
		
		overlayLayout = new _BackgroundLayout(activity);
		overlayLayout.mode = 2;
		int size = 0;
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = (int) (activity.cardRenderer.screenWidth * 0.9);
		} else {
			size = (int) (activity.cardRenderer.screenHeight / 1.2f);
		}
		OutlinedButton close = new OutlinedButton(activity);
		close.setText("s");
		final GameLayout self = this;
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.playClickSound();
				if(!networkMode)
				activity.hideAd(self);
				overlayLayout.removeAllViews();
				removeView(overlayLayout);
				overlayLayout = null;	
			}
		});
		// This panel's close button is smaller, size/8, for example 121 px when size is 972.
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				size / 8, size / 8);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		closeParams.setMargins(0, 0, size / 9, size / 36);
		overlayLayout.addView(close, closeParams);
		TextView header = new TextView(activity);
		header.setId(R.id.label1_id);
		header.setText(activity.getString(R.string.id_Daily_challenges));
		header.setTextColor(activity.cardRenderer.accentColor);
		header.setTypeface(CardRenderer.defaultTypeface);
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.05f);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		headerParams.setMargins(size / 6, size / 24, 0, 0);
		overlayLayout.addView(header, headerParams);
		// The metrics supply density for the grid line width and are passed to the calendar
		// adapter.
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 // Today's date in Calendar form, with the month zero-based; the adapter opens on this
		 // month and the initial stats list shows today.
		 Calendar calendar = Calendar.getInstance();
		 int[] date = {0,0,0};
	     date[0] = calendar.get(Calendar.DAY_OF_MONTH);
	     date[1] = calendar.get(Calendar.MONTH);
	     date[2] = calendar.get(Calendar.YEAR);
	     // The cell height is 10% of size. styleCell fills each dated cell's CounterView.counts
	     // from getDailyStats. From the labels below, index 0 holds no-undo wins, 1 regular wins
	     // and 2 the day's score.
	     final CalendarAdapter monthAdapter = new CalendarAdapter(activity, date[1], date[2],  metrics, (int)(size * 0.1f)){
	    	 @Override
	    	protected void styleCell(int[] date, int position, View view) {
	    		if(date != null){
	    			((CounterView)view).counts = activity.getDailyStats(gameIndex, date[0], date[1], date[2]);
	    		}
	    	 }
	     };
	     final ListView statList = new ListView(activity);
	     final Paint gridPaint=new Paint();
	     // The lines are drawn before super.dispatchDraw, so the day cells paint on top of them.
	     final GridView daysGrid = new GridView(activity){
	    	 @Override
	    	protected void dispatchDraw(Canvas canvas) {
	    		 
	    		// The separator line is drawn at each cell's bottom.
	    		int bottom = 0;
	     		int l = 0;
	     		int r = 0;
	     		int tp = 0;
	     		View cell;
	     		int size = getChildCount();
	     		for (int i = 0; i < size; i++) {
	     			cell = getChildAt(i);
	     			bottom = cell.getBottom();
	     			l = cell.getLeft();
	     			r = cell.getRight();
	     			tp = cell.getTop();
	     			// The colour is the accent colour at alpha 80 of 255.
	     			gridPaint.setColor(Color.argb(80, Color.red(activity.cardRenderer.accentColor), Color.green(activity.cardRenderer.accentColor), Color.blue(activity.cardRenderer.accentColor)));
	     			// Width is round(0.5 * density): density 2 gives 1 px, density 1 also gives 1
	     			// because 0.5 rounds up, and 0.75 gives 0, which Paint draws as a hairline.
	     			gridPaint.setStrokeWidth(Math.round((1f/2f) * metrics.density));
	     			canvas.drawLine(l + 0, bottom, r - 0, bottom,
	     					gridPaint);
	     			// The default Paint style is FILL, so the selected cell gets a translucent
	     			// filled rectangle rather than an outline.
	     			if(monthAdapter.selectedPosition == i)
	     				canvas.drawRect(l, tp, r, bottom, gridPaint);
	     		}	
	    		super.dispatchDraw(canvas);
	    	}
	     };
	     daysGrid.setId(R.id.view1_id);
	     // Seven columns, one per weekday.
	     daysGrid.setNumColumns(7);
	     daysGrid.setBackgroundColor(Color.TRANSPARENT);
	     daysGrid.setAdapter(monthAdapter);
	    
	   
	     
	     daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Weekday header cells and future days are ignored so no challenge can be started
				// ahead of its date.
				if(monthAdapter.getDateAt(position) == null || monthAdapter.isFuturePosition(position)){
					
				}else{
					// The selection is stored on the adapter and the grid is invalidated so
					// dispatchDraw repaints the highlight.
					monthAdapter.selectedPosition = position;
					daysGrid.invalidate();
					
					 ArrayList<String> countList = new ArrayList<String>();
					 
					 // A day counts as complete only when both the no-undo and the regular counts
					 // are nonzero.
					 if(((CounterView)view).counts[0] != 0 && ((CounterView)view).counts[1] != 0) {
						 countList.add(activity.getString(R.string.id_dailycomplete));
					 } else {
						 countList.add(activity.getString(R.string.id_dailyuncomplete));
					 }
					 
					 countList.add(activity.getString(R.string.id_winsregular) + " : " + Integer.toString(((CounterView)view).counts[1]));
					 countList.add(activity.getString(R.string.id_Winsnoundo) + " : " + Integer.toString(((CounterView)view).counts[0]));
					 countList.add(activity.getString(R.string.id_DailyScore) + " : " + Integer.toString(((CounterView)view).counts[2]));
					 ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
							R.layout.stats_listitem, countList);
					 statList.setAdapter(adapter);
					 // If either kind of win is still missing, the start dialog opens for that
					 // day.
					 if(((CounterView)view).counts[0] == 0 || ((CounterView)view).counts[1] == 0){
						 showOptionsDialog(monthAdapter.getDateAt(position),((CounterView)view).counts);
						 activity.maybeShowInterstitial(4);
					 }
				}
			}
	    	 
	     });
	     
	     // six rows of day cells plus the adapter's extra height
	     RelativeLayout.LayoutParams daysGridParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, (int)(size * 0.1f) * 6 + monthAdapter.headerCellHeight);
	     
	     // For example, a size of 972 gives cells 97 px high, so the grid is 582 px plus
	     // headerCellHeight.
	     daysGridParams.addRule(RelativeLayout.BELOW,R.id.label1_id);
	     daysGridParams.setMargins(size / 12, 0, size / 12, 0);
		 overlayLayout.addView(daysGrid, daysGridParams);
		
		 // Shows wins against days in the month for the shown month.
		 final CounterView counter = new CounterView(activity);
		 counter.mode = 1;
		 counter.total = monthAdapter.getDaysInMonth();
		 counter.done = activity.countDailyWins(gameIndex, monthAdapter.month, monthAdapter.year);
		 counter.setTypeface(CardRenderer.defaultTypeface);
		 counter.setGravity(Gravity.CENTER_HORIZONTAL);
		 RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(
		 size * 2 / 5, size / 10);
		 counterParams.addRule(RelativeLayout.BELOW,R.id.view1_id);
		 counterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		 counterParams.setMargins(0, 0, 0, size / 16);
		 overlayLayout.addView(counter, counterParams);
		 
		 final TextView pageView = new TextView(activity);
		 // The month is shown as month + 1, so Calendar's 0 for January appears as 1.
		 pageView.setText(Integer.toString(monthAdapter.year) + " - " + Integer.toString(monthAdapter.month + 1));
		 pageView.setTextColor(activity.cardRenderer.accentColor);
		 pageView.setTypeface(CardRenderer.defaultTypeface);
		 pageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.045f);
		 pageView.setGravity(Gravity.CENTER_HORIZONTAL);
		 RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(
		 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 pageParams.addRule(RelativeLayout.BELOW,R.id.view1_id);
		 pageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		 pageParams.setMargins(0, 0, 0, 0);
		 overlayLayout.addView(pageView, pageParams);
		
		 

		
		
		 OutlinedButton leftB = new OutlinedButton(activity);
		 leftB.setText("<");
		 // This id anchors the stats list, which sits below the left arrow.
		 leftB.setId(R.id.view4_id);
		 leftB.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// The month changes first, then setAdapter is called again so the grid
							// rebuilds its cells for the new month, then the counter and label
							// read the new month and year.
							monthAdapter.previousMonth();
							daysGrid.setAdapter(monthAdapter);
							 counter.total = monthAdapter.getDaysInMonth();
							 counter.done = activity.countDailyWins(gameIndex, monthAdapter.month, monthAdapter.year);
							 counter.invalidate();
							 pageView.setText(Integer.toString(monthAdapter.year) + " - " + Integer.toString(monthAdapter.month + 1));
						}
					});
		 
		 RelativeLayout.LayoutParams leftArrowParams = new RelativeLayout.LayoutParams(
				 size / 9, size / 9);
		 leftArrowParams.addRule(RelativeLayout.BELOW,R.id.view1_id);
		 leftArrowParams.setMargins(size / 16, 0, 0, 0);
		 overlayLayout.addView(leftB, leftArrowParams);
		 
		 OutlinedButton rightB = new OutlinedButton(activity);
		 rightB.setText(">");
		 rightB.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							monthAdapter.nextMonth();
							daysGrid.setAdapter(monthAdapter);
							 counter.total = monthAdapter.getDaysInMonth();
							 counter.done = activity.countDailyWins(gameIndex, monthAdapter.month, monthAdapter.year);
							 counter.invalidate();
							 pageView.setText(Integer.toString(monthAdapter.year) + " - " + Integer.toString(monthAdapter.month + 1));
						}
					});
		 
		 RelativeLayout.LayoutParams rightArrowParams = new RelativeLayout.LayoutParams(
				 size / 9, size / 9);
		 rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		 rightArrowParams.addRule(RelativeLayout.BELOW,R.id.view1_id);
		 rightArrowParams.setMargins(0, 0, size / 16, 0);
		 overlayLayout.addView(rightB, rightArrowParams);
		
		
		
		 
		
		
		statList.setBackgroundColor(Color.TRANSPARENT);

		 // Starts with today's counts, formatted the same way as the day-click handler.
		 ArrayList<String> countList = new ArrayList<String>();
		 
		 int[] todayStats = activity.getDailyStats(gameIndex, date[0], date[1], date[2]);
		 if(todayStats[0] != 0 && todayStats[1] != 0) {
			 countList.add(activity.getString(R.string.id_dailycomplete));
		 } else {
			 countList.add(activity.getString(R.string.id_dailyuncomplete));
		 }
		 
		 countList.add(activity.getString(R.string.id_winsregular) + " : " + Integer.toString(todayStats[1]));
		 countList.add(activity.getString(R.string.id_Winsnoundo) + " : " + Integer.toString(todayStats[0]));
		 countList.add(activity.getString(R.string.id_DailyScore) + " : " + Integer.toString(todayStats[2]));
		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.stats_listitem, countList);
		statList.setAdapter(adapter);
		
		 
		RelativeLayout.LayoutParams statListParams = new RelativeLayout.LayoutParams(
				(int)(size * 0.6f), LayoutParams.WRAP_CONTENT);
		statListParams.addRule(RelativeLayout.BELOW,R.id.view4_id);
		statListParams.setMargins(size / 9, 0, size / 8, 0);
		overlayLayout.addView(statList, statListParams);
		
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				size, (int)(size * 1.21f));
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(overlayLayout, overlayParams);
	}
	
	/**
	 * Lets the user pick card face symbols, a card back (built-in or a picked image) and a card
	 * shader. Each pick is applied to cardRenderer at once.
	 */
	public void showCardStyles() {
		activity.showAd(this);
		overlayLayout = new _BackgroundLayout(activity);
		overlayLayout.mode = 2;
		int size = 0;
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = (int) (activity.cardRenderer.screenWidth * 0.9);
		} else {
			size = (int) (activity.cardRenderer.screenHeight / 1.2f);
		}
		OutlinedButton close = new OutlinedButton(activity);
		close.setText("s");
		final GameLayout self = this;
		// Unlike the other panels, this one shows and hides its ad even in network mode.
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.playClickSound();
				activity.hideAd(self);
				overlayLayout.removeAllViews();
				removeView(overlayLayout);
				overlayLayout = null;	
				// Saving on close keeps selections made here; a touch outside the overlay removes
				// it without this save, though onSettingChanged also saves.
				saveCardPreferences();
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		closeParams.setMargins(0, 0, size / 6, size / 24);
		overlayLayout.addView(close, closeParams);
		
		TextView header = new TextView(activity);
		header.setId(R.id.label1_id);
		header.setText(activity.getString(R.string.id_cardfrontstyles));
		header.setTextColor(activity.cardRenderer.accentColor);
		header.setTypeface(CardRenderer.defaultTypeface);
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.05f);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		headerParams.setMargins(size / 6, size / 18, 0, 0);
		overlayLayout.addView(header, headerParams);
		
		final GridView symbolGrid = new GridView(activity);
	    
		symbolGrid.setVerticalSpacing(6);
		symbolGrid.setId(R.id.view1_id);
		symbolGrid.setNumColumns(2);
		symbolGrid.setBackgroundColor(Color.TRANSPARENT);
		
		// The strings are empty; only the list's length matters, as it sets one grid position per
		// symbol style.
		ArrayList<String> itemList = new ArrayList<String>();
		for(int x = 0; x < activity.cardRenderer.styleCount; x++) {
			itemList.add("");
		}

		PileListAdapter adapter = new PileListAdapter(activity, 0,
				itemList, 0);
		symbolGrid.setAdapter(adapter);
		symbolGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Symbol styles are 1-based: position 0 selects style 1, matching the default of 1
				// in loadCardPreferences.
				activity.cardRenderer.symbolStyle = position + 1;
				activity.cardRenderer.loadCardSymbols();
				// reloadCardFaces is empty here, so the faces are redrawn only where a subclass
				// overrides it.
				reloadCardFaces();
				symbolGrid.invalidateViews();
			}
		});

		RelativeLayout.LayoutParams gridParams0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		gridParams0.addRule(RelativeLayout.BELOW, R.id.label1_id);
		gridParams0.setMargins(size / 6, 0, size / 8, 0);
		overlayLayout.addView(symbolGrid, gridParams0);
		
		TextView header1 = new TextView(activity);
		header1.setId(R.id.label2_id);
		header1.setText(activity.getString(R.string.id_cardbackstyles));
		header1.setTextColor(activity.cardRenderer.accentColor);
		header1.setTypeface(CardRenderer.defaultTypeface);
		header1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.05f);
		RelativeLayout.LayoutParams header1Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header1Params.addRule(RelativeLayout.BELOW, R.id.view1_id);
		header1Params.setMargins(size / 6, 0, 0, 0);
		overlayLayout.addView(header1, header1Params);
		
		final GridView backGrid = new GridView(activity);
	    
		backGrid.setId(R.id.view2_id);
		backGrid.setNumColumns(5);
		backGrid.setBackgroundColor(Color.TRANSPARENT);
		
		ArrayList<String> itemList1 = new ArrayList<String>();
		// Only builtinBackCount - 1 positions are listed, for back ids 1 to builtinBackCount - 1.
		// The id builtinBackCount belongs to the custom-image preview below, so a count of 6 gives
		// a grid of five backs and reserves id 6.
		for(int x = 0; x < activity.cardRenderer.builtinBackCount - 1; x++) {
			itemList1.add("");
		}

		PileListAdapter adapter1 = new PileListAdapter(activity, 0,
				itemList1, 1);
		backGrid.setAdapter(adapter1);
		backGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				activity.cardRenderer.cardBackId = position + 1;
				activity.cardRenderer.loadCardBack();
				backGrid.invalidateViews();
			}
		});

		RelativeLayout.LayoutParams gridParams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		gridParams1.addRule(RelativeLayout.BELOW, R.id.label2_id);
		gridParams1.setMargins(size / 6, 0, size / 8, 0);
		overlayLayout.addView(backGrid, gridParams1);
		
		final CardView cardView = new CardView(activity, activity.cardRenderer.builtinBackCount, 1);
		cardView.setId(R.id.view5_id);
		cardView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Tapping the preview selects the image back, and the grid is invalidated so its
				// items redraw with the new cardBackId.
				activity.cardRenderer.cardBackId = activity.cardRenderer.builtinBackCount;
				activity.cardRenderer.loadCardBack();
				cardView.invalidate();
				backGrid.invalidateViews();
				
			}
		});
		// The preview is 5% of the longer screen side and 1.35 times as tall; a 1920 px side gives
		// 96 x 129.
		cardView.width = (int)(Math.max(activity.cardRenderer.screenHeight, activity.cardRenderer.screenWidth) * 0.05f);
		cardView.height = (int)((cardView.width * 1.35f));
		RelativeLayout.LayoutParams cardViewParams = new RelativeLayout.LayoutParams(
				cardView.width, cardView.height);
		cardViewParams.addRule(RelativeLayout.BELOW, R.id.view2_id);
		cardViewParams.setMargins(size / 6, size / 38, 0, 0);
		overlayLayout.addView(cardView, cardViewParams);
		
		OutlinedButton pickImage = new OutlinedButton(activity);
		pickImage.setId(R.id.view6_id);
		pickImage.setText("u");
		pickImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.playClickSound();
				// The permission result is stored on the activity; the picker starts only when
				// that call returns true.
				activity.storagePermissionGranted = activity.requestStoragePermission();
     			 if(activity.storagePermissionGranted){
     				Intent pick = new Intent(Intent.ACTION_PICK);
     				pick.setType("image/*");
     				 // The activity keeps this view so the result for request code REQUEST_IMAGE_GET can refresh
     				 // the preview with the chosen image.
     				 activity.backgroundView = cardView;
     				 activity.startActivityForResult(pick, GameActivity.REQUEST_IMAGE_GET);
     			 }
			}
		});
		RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		imageButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.view5_id);
		imageButtonParams.addRule(RelativeLayout.BELOW, R.id.view2_id);
		imageButtonParams.setMargins(size / 38, size / 100, 0, 0);
		overlayLayout.addView(pickImage, imageButtonParams);
		
		TextView header2 = new TextView(activity);
		header2.setId(R.id.label3_id);
		header2.setText(activity.getString(R.string.id_cardshader));
		header2.setTextColor(activity.cardRenderer.accentColor);
		header2.setTypeface(CardRenderer.defaultTypeface);
		header2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.05f);
		RelativeLayout.LayoutParams header2Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		header2Params.addRule(RelativeLayout.BELOW, R.id.view5_id);
		header2Params.setMargins(size / 6, 0, 0, 0);
		overlayLayout.addView(header2, header2Params);
		
		final GridView shaderGrid = new GridView(activity);
	    
		shaderGrid.setId(R.id.view3_id);
		shaderGrid.setNumColumns(5);
		shaderGrid.setBackgroundColor(Color.TRANSPARENT);
		
		ArrayList<String> itemList2 = new ArrayList<String>();
		// This loop uses <=, giving shaderCount + 1 positions. Shader ids run from 0 to
		// shaderCount, unlike the 1-based symbols and backs.
		for(int x = 0; x <= activity.cardRenderer.shaderCount; x++) {
			itemList2.add("");
		}

		PileListAdapter adapter2 = new PileListAdapter(activity, 0,
				itemList2, 2);
		shaderGrid.setAdapter(adapter2);
		shaderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				activity.cardRenderer.cardShaderId = position;
				activity.cardRenderer.loadCardShader();
				shaderGrid.invalidateViews();
			}
		});

		RelativeLayout.LayoutParams gridParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		gridParams2.addRule(RelativeLayout.BELOW, R.id.label3_id);
		gridParams2.setMargins(size / 6, 0, size / 8, 0);
		overlayLayout.addView(shaderGrid, gridParams2);
		
		
		
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				size, (int)(size * 1.21f));
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(overlayLayout, overlayParams);	
	}

	public void updateLeaderboards(){
		submitBestScores();
	}
	
	/**
	 * Sends the best total score and the best time across the random and winnable modes. It does
	 * nothing unless the player is signed in and online.
	 */
	public void submitBestScores(){
		if(!activity.isSignedIn() || !activity.isOnline())
			return;
		long randomScore = activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE");
		long winnableScore = activity.getGameStat(gameIndex, "WIN_BESTTOTALSCORE");
		long bestScore = randomScore > winnableScore ? randomScore : winnableScore; 
		long randomTime = activity.getGameStat(gameIndex, "RANDOM_BESTTIME");
		long winnableTime = activity.getGameStat(gameIndex, "WIN_BESTTIME");
		// The winnable time wins only if it is below the random time and above 30. Random 200 and
		// winnable 150 give 150; random 200 and winnable 20 give 200.
		long recordTime = winnableTime < randomTime && winnableTime > 30 ? winnableTime : randomTime;
		// Both values are long, so the long overload runs and submits them as given, rather than
		// the int overload that adds to the stored value. The time is converted from seconds to
		// milliseconds.
		if(bestScore > 1)
		saveLeaderboardScore(scoreLeaderboardId, bestScore);
		if(recordTime > 30)
		saveLeaderboardScore(timeLeaderboardId, recordTime * 1000);
	}
	
	/**
	 * Safe to call repeatedly: the timer is cancelled once and then cleared.
	 */
	public void stopTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Subclasses that override this are expected to call it, so the date stamp and hint reset
	 * happen for every new deal.
	 */
	public void startNewGame(){
		 
		 if(activity.tracker != null){
			 activity.tracker.a(
		         new com.google.android.gms.analytics.f.a()
		             .a("Solitaires - " + gameName + " - started")
		             .b("start")
		             .c("")
		             .a());
			 }
		 // A fresh deal belongs to today, so a later recordWin credits today's row.
		 Calendar calendar = Calendar.getInstance();
		 this.dateDay = calendar.get(Calendar.DAY_OF_MONTH);
		 this.dateMonth = calendar.get(Calendar.MONTH);
		 this.dateYear = calendar.get(Calendar.YEAR);
		 // Each new deal starts as a regular deal and restores the hint and undo icons.
		 this.setNoUndoHint(0);
	}

	/**
	 * These hooks are empty here and do nothing unless a subclass overrides them.
	 */
	public void saveGame() {}

	public void reloadCardFaces() {}
	
	public void restoreGame() {}
	
	public void undoMove() {}
	
	public void deleteSavedGame(){}

	@Override
	public void a(int cause) {}

	public void onDrop(int x, int y) {}

	public void onBarIconTapped(int slot) {}

	public void onDragStart(int x, int y) {}

	public void onTapEvent(int x, int y) {}
	
	/**
	 * The isInEditMode guard skips the GameActivity cast and listener setup when the layout editor
	 * renders the view. At run time the context must be a GameActivity, or the cast throws
	 * ClassCastException.
	 */
	public void init(Context context){
		if (!isInEditMode()) {
			
			this.setId(R.id.game_layout_id);
		this.activity = (GameActivity)context;
		this.setLongClickable(true);
		gestureDetector = new GestureDetector(activity, new DoubleTapListener());
		this.setWillNotDraw(false);
		// A hardware layer backs the view; the invalidate override rebuilds it on API 19.
		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		menuView = new GameMenuView(activity);
		
		paint.setAntiAlias(true);
		// Dither is turned off only on API 14 and above; bitmap filtering smooths scaled card
		// bitmaps.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			paint.setDither(false);
		paint.setFilterBitmap(true);
		}
	}
	
	 /**
	  * Toggles only between VISIBLE and INVISIBLE; a menu set to GONE stays GONE.
	  */
	 private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
	     
	        @Override
	        public boolean onDoubleTap(MotionEvent e) {
	        	
				if(menuView.getVisibility() == View.VISIBLE)
					menuView.setVisibility(View.INVISIBLE);
				else
					if (menuView.getVisibility() == View.INVISIBLE)
						menuView.setVisibility(View.VISIBLE);
				return true;
	        }
	    }
	
	/**
	 * Always false here; a subclass decides when its game is won.
	 */
	public Boolean checkWin() {
		
		return false;
	}
	
	public void restart(){
		invalidate();
	}

	@Override
	public void invalidate() {
		// on API 19 the hardware layer is rebuilt before redrawing
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && isShown()) {
			buildLayer();
		}
		super.invalidate();
	}
	
	/**
	 * Runs on every attach, so the client is rebuilt, the LAN role reset and three more stats
	 * items appended. loadRankings always writes to indices 0 to 2.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		this.buildApiClient();
		
		this.connectCount = 0;
		this.lanRole = 0;
		
		statsItems.add(new MenuItem());
		statsItems.get(statsItems.size() - 1).label = activity.getString(R.string.id_TheBestTime);
		statsItems.get(statsItems.size() - 1).kind = 2;
		
		statsItems.add(new MenuItem());
		statsItems.get(statsItems.size() - 1).label = activity.getString(R.string.id_TheBestScore);
		statsItems.get(statsItems.size() - 1).kind = 2;
		
		statsItems.add(new MenuItem());
		// The third stats item is labelled as random wins for games with index below 2 and as game
		// wins otherwise.
		if(gameIndex < 2)
			statsItems.get(statsItems.size() - 1).label = activity.getString(R.string.id_RandomWins);
		else
			statsItems.get(statsItems.size() - 1).label = activity.getString(R.string.id_GameWins);
				
		statsItems.get(statsItems.size() - 1).kind = 2;
		
		menuView.statsItems = statsItems;
		// The menu is added after the stats are wired, as the last child, so it draws above
		// earlier children.
		addView(menuView);
		 // Any exception from the tracker calls is swallowed so attachment always completes; the
		 // tracker is used only when the activity has one.
		 try{
			 if(activity.tracker != null){ 
			 activity.tracker.a("Solitaire-" + Integer.toString(gameIndex));
			 activity.tracker.a(new com.google.android.gms.analytics.f.d().a());
			 
			 }
			 }catch(Exception excCode){}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The nearby work is wound down before the view leaves the window.
		disconnectLan();
		  try{
			 if(activity.tracker != null){ 
			 activity.tracker.a(activity.getPackageName());
			 activity.tracker.a(new com.google.android.gms.analytics.f.d().a());
			 }
			 }catch(Exception excCode){}
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
	
		} else {
			// The background bitmap is drawn unscaled at the origin; updateScreenSize reloads it
			// when the screen size changes.
			canvas.drawBitmap(activity.cardRenderer.mainBackground, 0, 0, null);
			boundsRect.set(0,0,this.getWidth(), this.getHeight());
			
			// The double-tap hint is drawn only in portrait. Its text size is 3.2% of the width
			// (34.56 px at 1080 wide), it is centered from its measured width, and its baseline
			// sits at 99.7% of the height.
			if(this.getWidth() < this.getHeight()){
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(boundsRect.width() * 0.032f);
				paint.setColor(Color.argb(210, 210, 210, 210));
				paint.getTextBounds(activity.getString(R.string.id_DoubleTap), 0, activity.getString(R.string.id_DoubleTap).length(), textBounds);
				canvas.drawText(activity.getString(R.string.id_DoubleTap), boundsRect.left + (boundsRect.width()/2 - (textBounds.width()/2)),  boundsRect.bottom * 0.997f, paint);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Any touch while a panel is open only closes it: the event is consumed, the ad is hidden
		// outside network mode, and the LAN connection is shut.
		if(overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE){
			overlayLayout.removeAllViews();
			removeView(overlayLayout);
			overlayLayout = null;
			if(!networkMode)
				activity.hideAd(this);
			disconnectLan();
			return true;
		}
		if(inputEnabled){
		// The gesture detector sees every event first, so double taps work alongside the drag and
		// tap logic below.
		gestureDetector.onTouchEvent(event);
		super.onTouchEvent(event);
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			((GameMenuView) activity.findViewById(R.id.game_menu_id)).dismissPopup();
			if(dragView != null && dragView.getVisibility() == VISIBLE){
				dragView.returnCards();
				removeView(dragView);
				dragView = null;
			}
			// Start and last points are reset, so deltas and the jitter check are measured from
			// this press.
			touchStartX = event.getX();
			touchStartY = event.getY();
			lastX = event.getX();
			lastY = event.getY();
			touchMoveCount = 0;
			wasTapped = false;
			break;
		case MotionEvent.ACTION_MOVE:
			touchEndX = event.getX();
			deltaX = touchEndX - touchStartX;
			touchEndY = event.getY();
			deltaY = touchEndY - touchStartY;
			float magnitudeY = touchEndY - lastY;

			// Moves smaller than 1% of the view size since the last handled point are ignored, so
			// jitter does not count toward touchMoveCount; the first real move calls onDragStart with
			// the press point.
			if (Math.abs(magnitudeY) > viewHeight * 0.01f || Math.abs(touchEndX - lastX) > viewWidth * 0.01f) {
				if (touchMoveCount == 0) {
					onDragStart((int) touchStartX, (int) touchStartY);

				}
				touchMoveCount++;
				
				lastX = touchEndX;
				lastY = touchEndY;
				
				if(dragView != null && dragView.getVisibility() == VISIBLE){
					
					// The drag view follows the finger from the stack's own bounds, offset by 10%
					// of cardWidth. With bounds.left 200, cardWidth 100 and deltaX 50, x = 200 -
					// 10 + 50 = 240.
					dragView.setX(dragView.cards.bounds.left - cardWidth * 0.1f + deltaX);
					dragView.setY(dragView.cards.bounds.top - cardWidth * 0.1f + deltaY);

				}
			}

			break;

		case MotionEvent.ACTION_UP:
	
			touchEndX = event.getX();
			touchEndY = event.getY();
			deltaX = touchEndX - touchStartX;
			deltaY = touchEndY - touchStartY;

			// A release is a tap when fewer than five moves were counted and the total
			// displacement is under 2% of viewWidth on both axes, for example 21.6 px at 1080
			// wide. The Y test also uses the width.
			if (touchMoveCount < 5 && Math.abs(deltaX) < viewWidth * 0.02f && Math.abs(deltaY) < viewWidth * 0.02f){
				wasTapped = true;
				if(dragView != null && dragView.getVisibility() == VISIBLE){
					dragView.returnCards();
					removeView(dragView);
					dragView = null;
				}
				touchMoveCount = 0;
				onTapEvent((int) event.getX(), (int) event.getY());
			} else {
				touchMoveCount = 0;
				// A drop is reported only if a drag view is showing; the second check is repeated
				// because onDrop may already have removed it.
				if(dragView != null && dragView.getVisibility() == VISIBLE){
					onDrop((int) touchEndX, (int) touchEndY);
					
				}
				if(dragView != null && dragView.getVisibility() == VISIBLE){
					dragView.returnCards();
					
				removeView(dragView);
				dragView = null;
				}

			}
			// The layout always redraws after a release, whether it was a tap or a drop.
			invalidate();
			break;
		}
		}
		// Returning true for every event keeps the later MOVE and UP events of the gesture coming
		// to this view.
		return true;
	}

	/**
	 * Records the screen size in cardRenderer, reloads the background at that size, then hands
	 * this layout back to the activity.
	 */
	public void updateScreenSize(boolean fromStart){
		DisplayMetrics metrics = new DisplayMetrics();
		// From API 19, getRealMetrics includes the system bars; older versions fall back to
		// getMetrics.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		else
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		activity.cardRenderer.screenHeight = metrics.heightPixels;
	    activity.cardRenderer.screenWidth = metrics.widthPixels;
		
		// On a fresh start the menu is removed and re-added so it becomes the last child and draws
		// on top.
		if(fromStart){
			
			removeView(menuView);
			addView(menuView);
		}
		
		activity.cardRenderer.loadMainBackground();
		
		activity.onLayoutAttached(this);
	}
	
	
	@Override
	public void b(String endpointId) {}
	
	public void restartTimer() {}
	
	/**
	 * Starts discovery for lanRole 2 or advertising for lanRole 1; role 0 does nothing.
	 */
	@Override
	public void a(Bundle connectionHint) {
		if(lanRole == 2)
		startDiscovery();
		if(lanRole == 1)
		startAdvertising();
	}

	@Override
	public void a(ConnectionResult result) {
		
	}

	
	
	/**
	 * Asks which kind of daily game to start for date; winCounts holds the day's counts, and row 0
	 * reads winCounts[1] (regular wins) while row 1 reads winCounts[0] (no-undo wins), so a done kind
	 * shows dimmed.
	 */
	public void showOptionsDialog(final int[] date, final int[] winCounts) {
		// The dialog side is 65% of the shorter screen side, for example 702 px on a 1080-wide
		// portrait screen.
		int size = 0;
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = (int) (activity.cardRenderer.screenWidth * 0.65);
		} else {
			size = (int) (activity.cardRenderer.screenHeight * 0.65);
		}
		final _BackgroundLayout dialogOverlay = new _BackgroundLayout(activity);
		dialogOverlay.mode = 1;
		final Dialog myDialog = new Dialog(activity);
		ListView opList = new ListView(activity);
		final ArrayList<String> options = new ArrayList<String>();

		// Both rows share one label; the second text line in each row tells regular from no-undo.
		options.add(activity.getString(R.string.id_newgame) + " >>");
		options.add(activity.getString(R.string.id_newgame) + " >>");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.option_listitem, options) {
			public android.view.View getView(int position,
					android.view.View convertView,
					android.view.ViewGroup parent) {
				// Recycled rows are reused and only new ones are inflated; both text views are
				// restyled every time, so a reused row never keeps an old colour.
				if (convertView == null) {
					convertView = ((android.view.LayoutInflater) getContext()
							.getSystemService(
									android.content.Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.option_listitem, null);
				}
				TextView textView = (TextView) convertView
						.findViewById(R.id.listtext);
				textView.setTypeface(CardRenderer.defaultTypeface);
				if(winCounts[1 - position] == 0)
					textView.setTextColor(activity.cardRenderer.accentColor);
				else
					textView.setTextColor(Color.argb(160, Color.red(activity.cardRenderer.accentColor), Color.green(activity.cardRenderer.accentColor), Color.blue(activity.cardRenderer.accentColor)));
				// Text scales with the menu bar's thickness (height in portrait, width in
				// landscape). A 150 px bar gives a 39 px title, a 31.5 px hint and a 90 px minimum
				// row height.
				int size = 0;
				if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
					size = ((GameMenuView) activity
							.findViewById(R.id.game_menu_id)).getHeight();
				} else {
					size = ((GameMenuView) activity
							.findViewById(R.id.game_menu_id)).getWidth();
				}
				textView.setText(options.get(position));
				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.26f);

				textView = (TextView) convertView
						.findViewById(R.id.optiontext);
				textView.setTypeface(CardRenderer.defaultTypeface);
				textView.setMinHeight(0);
				textView.setMinimumHeight(0);
				if(winCounts[1 - position] == 0)
					textView.setTextColor(activity.cardRenderer.accentColor);
				else
					textView.setTextColor(Color.argb(160, Color.red(activity.cardRenderer.accentColor), Color.green(activity.cardRenderer.accentColor), Color.blue(activity.cardRenderer.accentColor)));
				String hint = activity.getString(R.string.id_regular);
				 
				 if(position == 1)
					 hint = activity.getString(R.string.id_no_hint_no_undo);
				 
				 int size1 = 0;
				 if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
						size1 = ((GameMenuView) activity
								.findViewById(R.id.game_menu_id)).getHeight();
					} else {
						size1 = ((GameMenuView) activity
								.findViewById(R.id.game_menu_id)).getWidth();
					}

				textView.setText(hint);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size1 * 0.21f);
				
				convertView.setMinimumHeight((int) (size1 * 0.6f));
				
				return convertView;
			};
		};
		opList.setAdapter(adapter);
		
		opList.setDivider(new ColorDrawable(activity.cardRenderer.lightColor));
        opList.setDividerHeight(1);
        final GameLayout self = this;
		opList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				activity.playClickSound();
				// The dialog is dismissed, the ad hidden and the calendar panel closed before the
				// deal is set up, so the new game is not hidden behind them.
				myDialog.dismiss();
				activity.hideAd(self);
				if(overlayLayout.getVisibility() == View.VISIBLE){
					overlayLayout.removeAllViews();
					removeView(overlayLayout);
					overlayLayout = null;
				}
				gameVariant = 0;
				
				if(gameIndex < 2)
				    gameVariant = 1;
				
				shouldReset = true;
				
				// In network mode, loadGame runs and the date and hint go to the layout found by
				// id afterwards, which may be a different instance; dealNewGame is not called on
				// this one.
				if(networkMode){
					shouldReset = false;
					activity.loadGame(gameIndex, gameVariant);
					
					if(activity.findViewById(R.id.game_layout_id) != null){
						((GameLayout)activity.findViewById(R.id.game_layout_id)).dateDay = date[0];
						((GameLayout)activity.findViewById(R.id.game_layout_id)).dateMonth = date[1];
						((GameLayout)activity.findViewById(R.id.game_layout_id)).dateYear = date[2];
						((GameLayout)activity.findViewById(R.id.game_layout_id)).setNoUndoHint(position);
					}
				} else {
					// The row position is the hint value: 0 means a regular deal and 1 a no-undo
					// deal.
					dateDay = date[0];
					dateMonth = date[1];
					dateYear = date[2];
					setNoUndoHint(position);
				
				dealNewGame();
				}
				
			}
		});

		RelativeLayout.LayoutParams opParams = new RelativeLayout.LayoutParams(
				(int) (size * 0.9f), LayoutParams.WRAP_CONTENT);

		opParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		opParams.setMargins((int) (size * 0.1f), 0, (int) (size * 0.15f), 0);
		dialogOverlay.addView(opList, opParams);
		

		OutlinedButton close = new OutlinedButton(activity);
		close.setText("w");
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.playClickSound();
				myDialog.dismiss();
				
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				size / 6, size / 6);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		closeParams.setMargins(0, 0, size / 9, size / 24);

		dialogOverlay.addView(close, closeParams);
		
		// The title feature must be requested before setContentView. setLayout comes after show so
		// the size (702 x 575 for a 702 px side) applies to the created window.
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		myDialog.setContentView(dialogOverlay);
		myDialog.show();
		myDialog.getWindow().setLayout(size, (int) (size * 0.82f));
		dialogOverlay.invalidate();
	}
	
	/**
	 * Compares the changed position with the trailing offsets from buildMenuItems; every change,
	 * including ones that match no offset, ends by saving the preferences.
	 */
	public void onSettingChanged(int position){
		
		if(position == settingsItems.size() - 3) {
			activity.setOrientationMode(getOrientationValue());
			}
			if ( (position == settingsItems.size() - 1 )){
				menuView.dismissPopup();
				showCardStyles();
			}
			if ( (position == settingsItems.size() - 2 )){
				// The music is stopped before playMusic restarts it with the new sound value.
				activity.stopMusic();
				activity.playMusic(getSoundValue());
			}
			
			saveCardPreferences();
	}
	
	/**
	 * Defaults apply when a key is absent: shader, back, symbols, sounds and back-as-undo default
	 * to 1 and orientation to 0. buildMenuItems must have run first, or the offset reads throw.
	 */
	public void loadCardPreferences(){
		SharedPreferences settings = getContext().getSharedPreferences(
				"cards", Context.MODE_PRIVATE);
		activity.cardRenderer.cardShaderId = settings.getInt("card_shader", 1);
		activity.cardRenderer.cardBackId = settings.getInt("card_back", 1);
		activity.cardRenderer.symbolStyle = settings.getInt("card_symbols", 1);
		settingsItems.get(settingsItems.size() - 2).value = settings.getInt("sounds", 1);
		settingsItems.get(settingsItems.size() - 3).value = settings.getInt("orientation", 0);
		settingsItems.get(settingsItems.size() - 4).value = settings.getInt("backasundo", 1);
		
		activity.setOrientationMode(getOrientationValue());
	}
	
	/**
	 * Writes the same keys that loadCardPreferences reads; apply() queues the write without
	 * blocking the UI thread.
	 */
	public void saveCardPreferences(){
		SharedPreferences settings = getContext().getSharedPreferences(
				"cards", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("card_shader", activity.cardRenderer.cardShaderId);
		editor.putInt("card_back", activity.cardRenderer.cardBackId);
		editor.putInt("card_symbols", activity.cardRenderer.symbolStyle);
		editor.putInt("sounds", settingsItems.get(settingsItems.size() - 2).value);
		editor.putInt("orientation", settingsItems.get(settingsItems.size() - 3).value);
		editor.putInt("backasundo", settingsItems.get(settingsItems.size() - 4).value);
		editor.apply();
	}

	/**
	 * Credits a win to the DAILY row keyed by the current date fields and gameIndex, adding value
	 * to the day's points.
	 */
	public void recordWin(int value){
		// The insert makes sure a row exists; any exception it throws is ignored so the update
		// below still runs.
		try{
			 activity.database.execSQL("insert into DAILY(DDAY,DMONTH,DYEAR,DGAMEINDEX)"+
		             " values ("+
		             Integer.toString(dateDay) + "," +
		             Integer.toString(dateMonth) + "," +
		             Integer.toString(dateYear) + "," +
		             Integer.toString(gameIndex) +
		             ")");
		 }catch(Exception e){}
		
		try{
			 String statement = "";
			 // A regular deal with value 120 adds one to WINNABLE_WINS and 120 to TOTALDAYPOINTS;
			 // with noUndoHint 1 the NO_UNDOHINT_WINS column is incremented instead.
			 if(noUndoHint == 1)
				statement += "UPDATE DAILY SET " + "NO_UNDOHINT_WINS=NO_UNDOHINT_WINS+1, ";
			 else 
				statement += "UPDATE DAILY SET " + "WINNABLE_WINS=WINNABLE_WINS+1, ";
			 statement += "TOTALDAYPOINTS=TOTALDAYPOINTS+" +  Integer.toString(value);
			 statement += " WHERE ";
			 statement += " DDAY=" + Integer.toString(dateDay);
			 statement += " and DMONTH=" + Integer.toString(dateMonth);
			 statement += " and DYEAR=" + Integer.toString(dateYear);
			 statement += " and DGAMEINDEX=" + Integer.toString(gameIndex);
			 activity.database.execSQL(statement);
		}catch(Exception e){}

	}
	
	public void dealNewGame(){
		// A new deal refreshes the leaderboard ranks; overrides call this first, then deal.
		loadRankings(timeLeaderboardId);
		loadRankings(scoreLeaderboardId);
		loadRankings(totalScoreLeaderboardId);
	}
	
	/**
	 * Stores the rank for one leaderboard id; it returns at once unless the player is online and
	 * signed in.
	 */
	public void loadRankings(final String leaderboard) {
		
		if(!activity.isOnline() || !activity.isSignedIn())
			return;
		
		b_2.j.b(activity.getApiClient(), leaderboard,
				2, 0)
				.a(new com.google.android.gms.common.api.h<com.google.android.gms.games.c.m.b>() {
					@Override
					public void a(com.google.android.gms.games.c.m.b result) {
						// When the result holds a score, its long is stored in whichever rank
						// field has an id matching the queried one. The matching stats item (0
						// time, 1 score, 2 total) gets a position subtitle unless the value is -1.
						com.google.android.gms.games.c.e score = result.c();
						
						if(score != null){
							long rank = score.b();
							    
							if(timeLeaderboardId.equalsIgnoreCase(leaderboard)){
								timeRank = rank;
								if(timeRank > -1)
								statsItems.get(0).subtitle = activity.getString(R.string.id_position) + " #" + Long.toString(timeRank);
							}
							if(scoreLeaderboardId.equalsIgnoreCase(leaderboard)){
								scoreRank = rank;
								if(scoreRank > -1)
								statsItems.get(1).subtitle = activity.getString(R.string.id_position) + " #" + Long.toString(scoreRank);
							}
							if(totalScoreLeaderboardId.equalsIgnoreCase(leaderboard)){
								totalScoreRank = rank;
								if(totalScoreRank > -1)
								statsItems.get(2).subtitle = activity.getString(R.string.id_position) + " #" + Long.toString(totalScoreRank);
							}
							
						}
						
					}
				});    
	};

	/**
	 * If the player is not signed in, this toggles sign-in instead; the leaderboard screen is
	 * started with request code 0.
	 */
	public void openLeaderboard(String leaderboard) {
		if (activity.isSignedIn()){
			activity.startActivityForResult(b_2.j
					.a(activity.getApiClient(),
							leaderboard), 0);
		} else {
			activity.toggleSignIn();
		}
	};

	/**
	 * Indices 0, 1 and 2 open the time, score and total leaderboards; any other index does
	 * nothing.
	 */
	public void openLeaderboardByIndex(int index) {
		switch (index) {
		case 0:
			openLeaderboard(timeLeaderboardId);
			break;
		case 1:
			openLeaderboard(scoreLeaderboardId);
			break;
		case 2:
			openLeaderboard(totalScoreLeaderboardId);
			break;
		}
	};

	/**
	 * Adds score to the long read from the existing entry and submits the sum, or submits score
	 * alone when there is no entry. IllegalStateException is ignored, and unlike the long overload
	 * this one does not check sign-in.
	 */
	public void saveLeaderboardScore(final String key, final int score) {
		b_2.j.b(
				activity.getApiClient(), key,
				2,
				0).a(
				new com.google.android.gms.common.api.h<com.google.android.gms.games.c.m.b>(){ 
					
				@Override
				public void a(com.google.android.gms.games.c.m.b result) {
				com.google.android.gms.games.c.e currentScore = result.c();
				if(currentScore != null){
					long newScore = currentScore.e() + score;
					try{
						b_2.j
						.a(activity.getApiClient(), key,
								newScore);
					}catch(IllegalStateException e){}
				} else {
					try{
						b_2.j
						.a(activity.getApiClient(), key,
								score);
					}catch(IllegalStateException e){}
				}
			}
		});
	};
	
	/**
	 * Submits the value as given, and only when signed in.
	 */
	public void saveLeaderboardScore(final String key, final long score) {
		if (activity.isSignedIn()){
			b_2.j
				.a(activity.getApiClient(), key,
						score);
		}
	};

	/**
	 * Minutes are not wrapped into hours: 125 gives 02:05 and 3725 gives 62:05.
	 */
	public String formatTime(int seconds){
		int minutes = seconds / 60;
		int secondsRemainder = seconds % 60;
		return String.format("%02d:%02d", minutes, secondsRemainder);
	}

	/**
	 * In no-undo mode the bar's hint and undo icons (indices 3 and 4) are blanked; the change is
	 * skipped if the bar has four or fewer codes.
	 */
	public void setNoUndoHint(int value){
		noUndoHint = value;
		if(menuView.iconCodes.size() > 4){
			if(noUndoHint == 1){
				menuView.iconCodes.set(3, "");
				menuView.iconCodes.set(4, "");
			} else {
				menuView.iconCodes.set(3, "i");
				menuView.iconCodes.set(4, "e");
			}
			menuView.invalidate();
		}
	}
	
	public void showToast(String message){
		final TextView toastView = new TextView(activity);
		toastView.setText(message);
		toastView.setTypeface(CardRenderer.defaultTypeface);
		// The text size is 3% of the layout's height in portrait and of its width in landscape,
		// for example 57.6 px at 1920.
		toastView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) ? getHeight() : getWidth()) * 0.03f);
		toastView.setTextColor(Color.WHITE);
		toastView.setBackgroundColor(Color.argb(150, 20, 20, 20));
		RelativeLayout.LayoutParams toastParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		toastParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(toastView, toastParams);
		 // Each toast removes itself after 3000 ms; toasts shown in quick succession overlap at
		 // the center.
		 postDelayed(
			      new Runnable() {
			        public void run() {
			        	removeView(toastView);
			        }
			      }, 3000);
		}
	
	public void showHint(){ 
		
	}
	
	/**
	 * Chains this object's two listener registrations and one more entry, then builds the client.
	 * The a(Bundle) callback later picks discovery or advertising from lanRole.
	 */
	public void buildApiClient(){
		
		apiClient = new com.google.android.gms.common.api.c.a(activity)
	    .a((com.google.android.gms.common.api.c.b) this)
	    .a((com.google.android.gms.common.api.c.c_2) this)
	    .a(com.google.android.gms.nearby.a.a)
	    .b();
		
		// Endpoints found before this attach are dropped.
		foundEndpointNames.clear();
		foundEndpointIds.clear();
		
	}
	
	public void disconnectLan(){
		// Runs only when the client exists and its e() check passes. Role 1 and role 2 each make
		// their own call, a stored endpoint is passed to one more call, and then the endpoint is
		// cleared and c() is called.
		if(apiClient != null && apiClient.e()){
			if(lanRole == 1)
				com.google.android.gms.nearby.a.b.a(apiClient);
			
		if (lanRole == 2 )
				com.google.android.gms.nearby.a.b.a(apiClient, activity.getString(R.string.service_id));
		
		if(apiClient != null && apiClient.e() && !connectedEndpoint.equalsIgnoreCase(""))
		com.google.android.gms.nearby.a.b.c(apiClient, connectedEndpoint);
		
			connectedEndpoint = "";
		
		apiClient.c();
		}
		// The endpoint lists are cleared whether or not the client branch ran.
		foundEndpointNames.clear();
		foundEndpointIds.clear();
	}

	public int getBackAsUndoValue(){
		// Network mode always reports 0; otherwise the value is read from the fourth item from the
		// end (default 1).
		return networkMode ? 0 : settingsItems.get(settingsItems.size() - 4).value;
	}
	
	public void startDiscovery(){
		final String serviceId = activity.getString(R.string.service_id);
		// When status.e() is true, the status label is updated. findViewById searches only this
		// layout's subtree, so the label must be inside it to change.
		com.google.android.gms.nearby.a.b.a(apiClient, serviceId, 10000L,this).a(new  com.google.android.gms.common.api.h<Status>(){
			@Override
			public void a(Status status) {
				if(status.e()){
					if(findViewById(R.id.lanstatus_id) != null)
						((TextView)findViewById(R.id.lanstatus_id)).setText(activity.getString(R.string.id_Searching_for_devices));
				}
				}
		});
	}
	
	public void startAdvertising(){
		// The metadata names this app's own package.
		List<AppIdentifier> appIdentifierList = new ArrayList<>();
		appIdentifierList.add(new AppIdentifier(activity.getPackageName()));
		final AppMetadata appMetadata = new AppMetadata(appIdentifierList);
		
		com.google.android.gms.nearby.a.b.a(apiClient, null, appMetadata, 0L, this).a(new  com.google.android.gms.common.api.h<com.google.android.gms.nearby.connection.a.d>(){
			@Override
			public void a(com.google.android.gms.nearby.connection.a.d result) {
				// When result.b().e() is true, the waiting text is shown if the label is present;
				// otherwise result.b().f() is called.
				if(result.b().e()){
					if(findViewById(R.id.lanstatus_id) != null)
						((TextView)findViewById(R.id.lanstatus_id)).setText(activity.getString(R.string.id_Waiting_for_devices));
				}else{
					result.b().f();
				}
					
			}
		});
	}

	/**
	 * foundEndpointIds holds the ids passed to the found callback, so the lost id is looked up there
	 * and both parallel lists lose the same index.
	 */
	@Override
	public void a(String endpointId) {
		
		// The name must be removed first. The id is still in its list when the second indexOf
		// runs, so both removals hit the same index; reversing the order would make that indexOf
		// return -1 and remove(-1) throw.
		if(foundEndpointIds.indexOf(endpointId)>-1){
			 foundEndpointNames.remove(foundEndpointIds.indexOf(endpointId));
	         foundEndpointIds.remove(foundEndpointIds.indexOf(endpointId));
		}
	}

	@Override
	public void a(String endpoint, String serviceId, final String name,String endpointName) {
		// No duplicate check is made, so a repeated report adds a second pair, and the removal
		// above drops only the first.
		foundEndpointNames.add(endpointName);
		foundEndpointIds.add(endpoint);
			
	}

	@Override
	public void a(final String endpointId, String endpointName, String authenticationToken,	byte[] endpointInfo) {
		
		// Role 1 makes the request call for the endpoint and stores it once status.e() is true;
		// every other role passes the endpoint to b instead.
		if(lanRole == 1){
			com.google.android.gms.nearby.a.b.a(apiClient, endpointId, null, this).a(new  com.google.android.gms.common.api.h<Status>(){
				@Override
				public void a(Status status) {
					if(status.e()){
						connectedEndpoint = endpointId;
					}
					}
			});
			
		} else {
			com.google.android.gms.nearby.a.b.b(apiClient, endpointId);
		}
	}

	@Override
	public void a(String endpointId, byte[] receivedPayload, boolean reliable) {
		String receivedMove = "";
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached in
			// practice; an empty decoded string is skipped.
			receivedMove = new String(receivedPayload, "UTF-8");
		} catch (UnsupportedEncodingException e) { }
		if(!receivedMove.equalsIgnoreCase(""))
			logReceived(receivedMove);
		
	}
	
	/**
	 * Logs a received move under the tag "receive" when it is shorter than 100 characters and
	 * either has at least 9 characters or at least 4 comma-separated fields.
	 */
	public void logReceived(String moveText) {
		
		// split drops trailing empty strings, so "a,b,," yields 2 fields while "1,2,3,4" yields 4
		// and passes the check despite having only 7 characters.
		String[] receivedValues = moveText.split(",");
		if((moveText.length() >=9 || receivedValues.length >= 4) && moveText.length() < 100) {
			Log.d("receive", moveText);
		}
	}
}
