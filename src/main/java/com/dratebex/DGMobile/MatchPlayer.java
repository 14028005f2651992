/*
 * Plays a list of backgammon matches one at a time. For each match a MatchReader runs on a worker
 * thread, and MatchHandler passes its result code to handleResult on the UI thread, which either
 * redraws the position, moves on to the next match in matchList, or finishes with the played match
 * ids. BGBoardView copies the position and the dice from currentMatch, turns each tap into a
 * checker move while it draws, and reports pip totals, undo state and button presses back through
 * GameViewCallback. The first and second buttons send the pending actions the reader found; in
 * undo mode the first button sends the move built on the board instead. currentMatch, colors,
 * canUndo and the drawing flags are static and are read by the nested views. loadNextMatch and
 * initViews set them before the first request goes out.
 */
package com.dratebex.DGMobile;

import app.dratebex.AttrIds;
import app.dratebex.DrawableIds;
import app.dratebex.LayoutIds;
import app.dratebex.MatchEntry;
import app.dratebex.MenuIds;
import app.dratebex.RequestParams;
import app.dratebex.ResultListener;
import app.dratebex.StringIds;
import app.dratebex.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class MatchPlayer extends Activity implements GameViewCallback, View.OnClickListener, ResultListener {
	private final static String LOGID = "matchplayer";
	/**
	 * Created in initViews and replaced in reloadMatch. Each new MatchReader in sendRequest gets
	 * this session for its network work.
	 */
	private static NetworkService session;
	/**
	 * The entry being played. Its moveUrl is fetched by loadNextMatch and reloadMatch, and its
	 * owner, user and opponent names are passed to each MatchReader.
	 */
	private MatchEntry selectedMatch = null;
	/**
	 * MatchEntry objects still to play. handleResult removes the selected entry once a move
	 * finishes the match, and the next entry is taken from index 0.
	 */
	private ArrayList matchList = null;
	/**
	 * Ids of matches finished in this activity, returned to the caller under "playedMatchIDList"
	 * by handleResult and onBackPressed.
	 */
	private ArrayList playedMatchIds = null;
	/**
	 * Requests behind the first and second buttons, built by updateMatchView from pending actions
	 * 0 and 1. Both are null when there is no such action.
	 */
	private RequestParams firstMatchRequest = null;
	private RequestParams secondMatchRequest = null;
	/**
	 * Copied in sendRequest from the previous reader's canReturnToTop. When it is true,
	 * handleResult treats the reply as the end of this match rather than a new position.
	 */
	private boolean movedThisMatch = false;
	/**
	 * True when the first button's label was exactly "Next Game" when it was pressed. handleResult
	 * then loads the next match instead of finishing.
	 */
	private boolean nextGame = false;
	/**
	 * False until the first onResume after onCreate. Every later resume reloads the match.
	 */
	private boolean hasResumed = false;
	/**
	 * savedRequest, savedButtonText and buttonWasVisible keep the first button's request, label
	 * and visibility while setUndoVisible and enterUndoMode take the button over, so that they can
	 * be put back later.
	 */
	private RequestParams savedRequest = null;
	private String savedButtonText = null;
	private boolean buttonWasVisible = false;
	/**
	 * Static and read by BGBoardView. True in undo mode, where confirmAndSend replaces the
	 * button's request with the move built on the board.
	 */
	private static boolean canUndo;
	/**
	 * Runs the current MatchReader. sendRequest starts a new thread only when this one is null or
	 * finished.
	 */
	private Thread worker = null;
	private String chatText = null;
	private MatchHandler messageHandler;
	/**
	 * Used only for the banner's delayed hide, so scheduleHideBanner can clear it without touching
	 * other messages.
	 */
	private Handler uiHandler;
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	/**
	 * largeDrawing, showMoveArrows and defaultBanner are read from the default shared preferences
	 * in initViews. All three default to true.
	 */
	private static boolean largeDrawing;
	private static boolean showMoveArrows;
	/**
	 * bannerWanted is the requested banner state and bannerVisible the last one applied.
	 * refreshBanner compares the two.
	 */
	public boolean bannerWanted = true;
	public boolean bannerVisible = true;
	private static boolean defaultBanner;
	/**
	 * Static so that the static loadDiceBitmaps can decode images without an activity.
	 */
	private static Resources resources;
	private SharedPreferences prefs = null;
	/**
	 * A layout id chosen from the board-style preference index. loadDiceBitmaps compares it with
	 * the style ids, and loadNextMatch passes it to BoardColors as a string-array resource id.
	 */
	private static int boardStyle;
	private static BoardColors colors;
	private GoogleApiClient apiClient;
	/**
	 * The reader of the most recent request. sendRequest replaces it and loadNextMatch and
	 * reloadMatch clear it. All three views draw nothing useful while it is null or unparsed.
	 */
	static MatchReader currentMatch;

	/**
	 * A bar entry reserved for one die by updateMovablePoints. isEligibleMove uses it so that this
	 * die is spent only from that point, and so that another die leaves a checker there for it.
	 */
	private static class PendingMove {
		final String point;
		final int die;

		PendingMove(String p, int d) {
			point = p;
			die = d;
		}
	}

	/**
	 * Draws the board and also handles taps. onTouchEvent records the lift position, and the next
	 * drawBoard applies a move there, presses an action button, or swaps the dice order. Local
	 * moves change only this view's copies of the counts and owners, never currentMatch.
	 */
	public static class BGBoardView extends View {
		/**
		 * The board is laid out on a grid of 33 by 26 cells. For example, a 660 by 390 view gives
		 * cells 20 pixels wide and 15 high.
		 */
		final int gridWidth = 33;
		final int gridHeight = 26;
		private Paint paint = null;

		/**
		 * Maps a point name to its on-screen slot for the current orientation and returns the
		 * arrow stored for that slot. It returns null for unknown names, the bar and trays, and
		 * slots that have no arrow.
		 */
		public String getArrowDirection(String point) {
			String[] pointNames;
			if (!pointCounts.containsKey(point)) {
				return null;
			}
			if (MatchReader.isBarOrTray(point)) {
				return null;
			}
			int idx = 0;
			if (currentMatch.boardFlipped)
				pointNames = MatchReader.pointNamesFlipped;
			else
				pointNames = MatchReader.pointNamesNormal;
			// pointDirections is keyed by screen slot, not by point name, so the same point finds
			// a different slot when the board is flipped.
			for (String pn : pointNames) {
				if (point.compareTo(pn) == 0) {
					if (pointDirections.get(idx) == null)
						return null;
					else
						return (String) pointDirections.get(idx);
				}
				idx++;
			}
			return null;
		}

		private Point lastTouch = null;

		/**
		 * Listeners receive onRefresh, onPositionChanged, setUndoShown, pressActionButton and
		 * setSelected from this view.
		 */
		public void setBoardListener(GameViewCallback l) {
			listeners.add(l);
		}

		private boolean animating = false;
		private long animationStart = 0;
		/**
		 * Static, so shared by every board instance. The last lift position is kept until the next
		 * drawBoard consumes it and sets it back to null, so each tap acts at most once.
		 */
		private static Point touchPoint = null;
		/**
		 * True once a move has been applied this turn. Only the first move calls
		 * setUndoShown(true).
		 */
		private static boolean hasMoved = false;
		/**
		 * movedPoints and movedDice are parallel lists with one entry per applied move, in order.
		 * buildMoveRequest encodes them, and drawBoard highlights the source points.
		 */
		private static ArrayList movedPoints = new ArrayList();
		private static ArrayList movedDice = new ArrayList();
		/**
		 * Ordered from 24 down to 1, so scans meet player one's farthest checker first.
		 * getFarthestCheckerStr relies on this order.
		 */
		public static final String[] pointNumbers = { "24", "23", "22", "21", "20", "19", "18", "17", "16", "15", "14",
				"13", "12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1" };
		/**
		 * Toggled by a tap in the controls area. It swaps which die image is drawn first, and
		 * reverses dice so the tap loops try the other die first.
		 */
		private boolean flipped = false;
		/**
		 * Starts at -1, so the first recountPips always notifies listeners.
		 */
		private int pipTotalTop = -1;
		private int pipTotalBottom = -1;
		/**
		 * pointCounts maps a name (point number, bar or tray) to an Integer count. pointOwners
		 * maps a name to a colour string, which getOwner compares with the players' colours.
		 */
		private HashMap pointCounts = new HashMap();
		private HashMap pointOwners = new HashMap();
		private SparseArray pointDirections = new SparseArray();
		/**
		 * Die values still to play, at most four. Entries are removed by removeDie as moves are
		 * applied.
		 */
		private ArrayList dice = new ArrayList();
		/**
		 * Player one's points, or the bar, that have at least one legal move with the dice that
		 * are not reserved.
		 */
		private ArrayList movablePoints = new ArrayList();
		private PendingMove pendingMove = null;
		/**
		 * The measured width cached by drawBoard. getDieScale and the cube mirroring read it, so
		 * it holds the last drawn width.
		 */
		private int boardWidth = 0;
		private final ArrayList<GameViewCallback> listeners = new ArrayList<>();

		/**
		 * True when player one's farthest checker sits at index 6 or lower. getDestination needs
		 * this before it allows an exact bear-off.
		 */
		private boolean allCheckersHome() {
			int farthest = getFarthestCheckerIdx();
			return farthest <= 6;
		}

		/**
		 * Copies the server's two dice. Any other count leaves the list empty, which
		 * updateMovablePoints treats as nothing to play. For example, 3 and 3 give [3, 3, 3, 3],
		 * and 5 and 2 give [5, 2].
		 */
		private void loadDice() {
			dice = new ArrayList();
			if (currentMatch == null || !currentMatch.parsed)
				return;
			if (currentMatch.dice.size() != 2)
				return;
			Integer die0 = (Integer) currentMatch.dice.get(0);
			Integer die1 = (Integer) currentMatch.dice.get(1);
			dice.add(die0);
			dice.add(die1);
			// doubles are played four times
			if (die0.intValue() == die1.intValue()) {
				dice.add(die0);
				dice.add(die1);
			}
		}

		/**
		 * Rebuilds movablePoints and the reserved bar entry from the current counts and remaining
		 * dice. It is only active in a greedyBearoff position with no final score. Each call
		 * starts with an empty pending move, whose blank point matches no name.
		 */
		private void updateMovablePoints() {
			movablePoints = new ArrayList();
			pendingMove = new PendingMove("", 0);
			// When no dice are left during a move, listeners get onRefresh, which in the activity
			// enters undo mode so the built move can be sent.
			if (currentMatch != null && !currentMatch.scoreFound && currentMatch.greedyBearoff && dice.size() == 0) {
				for (GameViewCallback l : listeners)
					l.onRefresh();
			}
			if (currentMatch == null || currentMatch.scoreFound || !currentMatch.greedyBearoff)
				return;
			// A working copy, so that reserving a die for the bar removes it here only and not
			// from dice.
			ArrayList d = new ArrayList(dice);
			if (d.size() == 0)
				return;
			// While player one has a checker on the bar, the bar is added first as a movable
			// source.
			int bar1 = getCount("player1bar");
			if (bar1 > 0) {
				int numDice = d.size();
				movablePoints.add("player1bar");
				// When the dice are no more than the bar checkers, every die must enter, so the
				// bar stays the only source.
				if (numDice <= bar1)
					return;
				if (numDice > bar1) {
					// With two different dice and one spare die, the die the bar must use is
					// chosen. For example, with 5 and 3 where both enter, 8 does not, and only the
					// 3 can be played on the board, the bar is reserved for the 5 and the 3 stays
					// free.
					if (!(currentMatch.hasDoubleDice())) {
						boolean single0 = isLegalMove("player1bar", (Integer) d.get(0));
						boolean single1 = isLegalMove("player1bar", (Integer) d.get(1));
						if (single0 && single1) {
							int sum = ((Integer) d.get(0)) + ((Integer) d.get(1));
							if (!isLegalMove("player1bar", sum)) {
								boolean use0 = this.hasLegalMoveWithDie((Integer) d.get(0));
								boolean use1 = this.hasLegalMoveWithDie((Integer) d.get(1));
								if (use0 != use1) {
									// enter from the bar with the die that can't be played elsewhere
									pendingMove = new PendingMove("player1bar", (Integer) d.get(use0 ? 1 : 0));
									d.remove(use0 ? 1 : 0);
								}
							}
						} else if (single0) {
							pendingMove = new PendingMove("player1bar", (Integer) d.get(0));
							d.remove(0);
						} else if (single1) {
							pendingMove = new PendingMove("player1bar", (Integer) d.get(1));
							d.remove(1);
						} else {
							throw new RuntimeException("calcMovablePoints bar logic went wrong!");
						}
					}
				} else {
					throw new RuntimeException("calcMovablePoints bar logic went wrong!");
				}
			}
			ArrayList movableExceptions = new ArrayList();
			// Each of player one's points is added once, for the first remaining die that gives a
			// legal move from it.
			for (String src : pointNumbers) {
				if (getCount(src) <= 0 || getOwner(src) != 1)
					continue;
				for (Integer die : (ArrayList<Integer>) d) {
					if (isLegalMove(src, die)) {
						movablePoints.add(src);
						if (!movableExceptions.contains(die))
							movableExceptions.add(die);
						break;
					}
				}

			}

			// Having dice but no movable point is reported through onRefresh too, just like
			// running out of dice. The try block keeps a listener failure from ending the update.
			if (movablePoints.size() == 0 && dice.size() > 0) {
				/* no moves! */
				try {
					for (GameViewCallback l : listeners)
						l.onRefresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Player one's pips are point number times count, and player zero's are 25 minus the point
		 * number, times count. A bar checker counts 25 and trays count 0. For example, three
		 * player-one checkers on 8 give 24, and two player-zero checkers on 6 give 38. Listeners
		 * hear only of changes.
		 */
		private void recountPips() {
			int upper = 0, lower = 0;
			Iterator it = pointCounts.keySet().iterator();
			while (it.hasNext()) {
				String src = (String) it.next();
				int count = getCount(src);
				if (count > 0) {
					if (src.matches("player1bar"))
						upper += count * 25;
					else if (src.matches("player1tray") || src.matches("player0tray"))
						; // checkers in a tray have no pips
					else if (src.matches("player0bar"))
						lower += count * 25;
					else {
						int owner = getOwner(src);
						// Any point not owned by player one counts toward the lower total.
						if (owner == 1) {
							upper += count * Integer.parseInt(src);
						} else {
							lower += count * (25 - Integer.parseInt(src));
						}
					}
				}
			}
			if (upper != pipTotalTop || lower != pipTotalBottom) {
				pipTotalTop = upper;
				pipTotalBottom = lower;
				for (GameViewCallback l : listeners)
					l.onPositionChanged(pipTotalTop, pipTotalBottom);
			}
		}

		/**
		 * A move is legal when getDestination finds a destination and that point holds fewer than
		 * two of player zero's checkers. Empty points and single checkers both qualify.
		 */
		private boolean isLegalMove(String src, int die) {
			int dest = getDestination(MatchReader.parsePointIndex(src), die);
			if (dest >= 0) {
				String destString = MatchReader.pointToString(dest);
				int destOwner = getOwner(destString);
				int destCount = getCount(destString);
				if (destOwner != 0 || destCount < 2)
					return true;
			}
			return false;
		}

		/**
		 * The source must be movable. The reserved die may be spent only from the reserved point.
		 * From that point, another die needs at least two checkers there, so that one stays for
		 * the reserved die.
		 */
		private boolean isEligibleMove(String src, int die) {
			return movablePoints.contains(src)
					&& (pendingMove == null || pendingMove.die != die || pendingMove.point.matches(src))
					&& (!pendingMove.point.matches(src) || pendingMove.die == die
							|| (Integer) pointCounts.get(src) >= 2)
					&& isLegalMove(src, die);
		}

		private int getFarthestCheckerIdx() {
			return MatchReader.parsePointIndex(getFarthestCheckerStr());
		}

		/**
		 * Returns the bar when it holds a player-one checker, otherwise the highest point player
		 * one occupies. It throws when player one has no checker on the bar or on any point.
		 */
		private String getFarthestCheckerStr() {
			if (getCount("player1bar") > 0) {
				return "player1bar";
			}
			for (String src : pointNumbers) {
				if (getCount(src) > 0 && getOwner(src) == 1) {
					return src;
				}
			}
			throw new RuntimeException("Couldn't find farthest checker anywhere.");
		}

		/**
		 * Checks board points only. The bar is not included, so updateMovablePoints can ask
		 * whether a die is playable apart from entering.
		 */
		private boolean hasLegalMoveWithDie(int die) {
			for (String src : pointNumbers)
				if (getCount(src) > 0 && getOwner(src) == 1 && isLegalMove(src, die))
					return true;
			return false;
		}

		/**
		 * On success it removes the die before updateMovablePoints runs, so the spent die is no
		 * longer offered. It also records the move, recounts pips and schedules a redraw. The
		 * final update may fire onRefresh when the dice are used up.
		 */
		private boolean applyMove(String point, int die) {
			if (moveChecker(point, die)) {
				removeDie(die);
				movedPoints.add(point);
				movedDice.add(die);
				recountPips();
				postInvalidate();
				if (!hasMoved) {
					hasMoved = true;
					for (GameViewCallback l : listeners)
						l.setUndoShown(hasMoved);
				}
				updateMovablePoints();
				return true;
			} else
				return false;
		}

		/**
		 * Compares the local movable set with the reader's as sets, by size and by containment
		 * both ways. handleResult only logs a mismatch.
		 */
		private boolean movesMatchServer() {
			if (currentMatch == null || movablePoints.size() != currentMatch.movablePoints.size())
				return false;
			for (String pt : (ArrayList<String>) movablePoints) {
				if (!currentMatch.movablePoints.contains(pt))
					return false;
			}
			for (Object pt : currentMatch.movablePoints) {
				if (!movablePoints.contains(pt))
					return false;
			}
			return true;
		}

		/**
		 * Lays out and paints the whole board, and handles the pending tap in the same pass. With
		 * a 660 by 390 view: cells are 20 by 15, pointSize is 15, borderWidth is 3, and
		 * borderHeight is 18 with large drawing or 6 without.
		 */
		private void drawBoard(Canvas canvas) {

			lastTouch = null;
			int h = getMeasuredHeight();
			int w = getMeasuredWidth();
			boardWidth = w;
			int extraScale = 1;
			// Large drawing triples the top and bottom border height, which moves every checker
			// stack toward the middle.
			if (largeDrawing)
				extraScale = 3;
			if (currentMatch == null)
				return;
			// A finished match shows only a black board.
			if (currentMatch.scoreFound) {
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, w, h, paint);
				return;
			}
			int pointWidth = w / gridWidth;
			int pointHeight = h / gridHeight;
			int pointSize = Math.min(pointHeight, pointWidth);
			int pieceSize = pointSize;
			int borderWidth = pieceSize / 4;
			/* bar */
			int barCenter = w / 2;
			String[] pointNames;

			if (currentMatch.boardFlipped) {
				pointNames = MatchReader.pointNamesFlipped;
			} else {
				pointNames = MatchReader.pointNamesNormal;
			}
			/* point coordinates (x), the same for the top and the bottom row */
			int[] pointX = new int[24];
			// The view is 16.5 units wide, 2 grid cells each. Left-half points start at 1.5 to 6.5
			// units and right-half points at 9 to 14. Each point is 2 cells wide. At 660 pixels
			// the starts are 60, 100 and so on to 260, and then 360 to 560.
			pointX[0] = (int) (w * 1.5f / 16.5f);
			pointX[1] = (int) (w * 2.5f / 16.5f);
			pointX[2] = (int) (w * 3.5f / 16.5f);
			pointX[3] = (int) (w * 4.5f / 16.5f);
			pointX[4] = (int) (w * 5.5f / 16.5f);
			pointX[5] = (int) (w * 6.5f / 16.5f);
			pointX[6] = (int) (w * 9 / 16.5f);
			pointX[7] = (int) (w * 10 / 16.5f);
			pointX[8] = (int) (w * 11 / 16.5f);
			pointX[9] = (int) (w * 12 / 16.5f);
			pointX[10] = (int) (w * 13 / 16.5f);
			pointX[11] = (int) (w * 14 / 16.5f);
			// The bottom row uses the same x positions as the top row, so slot i and slot i + 12
			// face each other.
			for (int idx = 0; idx < 12; idx++) {
				pointX[idx + 12] = pointX[idx];
			}
			boolean lower = false;
			int playerDown = 0;
			int cubeLeft = borderWidth * 2;
			int borderHeight = cubeLeft * extraScale;
			int offsetStartTop = borderHeight + pointSize;

			// Stack steps are multiples of 2 grid rows. At 390 pixels high they are 30, 60, 90,
			// 120 and 150.
			int offsetIncrement = (h * 2) / gridHeight;
			int offsetIncrement2 = (h * 4) / gridHeight;
			int offsetIncrement3 = (h * 6) / gridHeight;
			int offsetIncrement4 = (h * 8) / gridHeight;

			int offsetIncrement5 = (h * 10) / gridHeight;

			// The centres of up to five stacked checkers, counted from the top border. At 390 high
			// with large drawing this gives 33, 63, 93, 123 and 153. The bottom list mirrors it
			// upward from 357.
			int[] offsetsTop = new int[] { offsetStartTop, offsetStartTop + offsetIncrement,
					offsetStartTop + offsetIncrement2, offsetStartTop + offsetIncrement3,
					offsetStartTop + offsetIncrement4 };

			int boardBottom = h - borderHeight;
			int offsetStartBottom = boardBottom - pointSize;

			int[] offsetsBottom = new int[] { offsetStartBottom, offsetStartBottom - offsetIncrement, offsetStartBottom - offsetIncrement2,
					offsetStartBottom - offsetIncrement3, offsetStartBottom - offsetIncrement4 };

			int barCenterY = (h / 2);
			// Bar stacks start one step from the vertical centre. Player zero's go downward and
			// player one's upward, which is where barArea looks for taps.
			int[] offsetsBottomBar = new int[] { barCenterY + offsetIncrement, barCenterY + offsetIncrement2, barCenterY + offsetIncrement3,
					barCenterY + offsetIncrement4, barCenterY + offsetIncrement5 };

			int[] offsetsTopBar = new int[] { barCenterY - offsetIncrement, barCenterY - offsetIncrement2, barCenterY - offsetIncrement3,
					barCenterY - offsetIncrement4, barCenterY - offsetIncrement5 };
			ArrayList<Region> pointClickAreas = new ArrayList<>();
			Point labelOrigin = new Point();
			int pointCount = 0;
			// Each point's tap area is 2 cells wide and 5 steps tall, measured from its border.
			// The first 12 areas belong to the top row.
			for (int pt : pointX) {
				if (lower) {
					Region s = new Region(pt, boardBottom - offsetIncrement5, pt + 2 * pointWidth, boardBottom);
					pointClickAreas.add(s);
				} else {
					Region s = new Region(pt, borderHeight, 2 * pointWidth + pt, borderHeight + offsetIncrement5);
					pointClickAreas.add(s);
				}
				pointCount++;
				if (pointCount == 12) {
					lower = true;
				}
			}

			// Covers the bar from pointSize down to the centre line, one cell on each side of the
			// bar centre. That is the upper half, where player one's bar checkers are drawn.
			Region barArea = new Region(barCenter - pointWidth, pointSize, barCenter + pointWidth, barCenterY);
			drawGrid(gridWidth, gridHeight, borderWidth, w, h, canvas, paint, extraScale);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			lower = false;

			// playerDown alternates the point colours. It is not toggled at slot 12, so each
			// bottom point gets the opposite colour of the top point facing it.
			playerDown = 0;
			int pointIdx = 0;
			boolean lastSuccess = false;
			// Regions were added in the same order as pointNames, so pointIdx names the same
			// on-screen point in both: 0–11 on the top row, 12–23 on the bottom row.
			for (Region s : pointClickAreas) {
				boolean hlPoint = movedPoints.contains(pointNames[pointIdx]);
				Rect p = s.getBounds();
				// A tap inside this point's area tries the remaining dice in order and applies the
				// first eligible one. The break after a success matters because applyMove removes
				// from dice while it is being iterated. lastSuccess stops the same tap from moving
				// a second time.
				if (currentMatch != null && currentMatch.parsed && touchPoint != null && !lastSuccess
						&& p.contains(touchPoint.x, touchPoint.y) && currentMatch.greedyBearoff) {
					for (Integer die : (ArrayList<Integer>) dice) {
						if (!isEligibleMove(pointNames[pointIdx], die))
							continue;
						if (applyMove(pointNames[pointIdx], die)) {
							hlPoint = true;
							lastSuccess = true;
							break;
						}
					}
				}
				// Point labels are centred on the point, at the top or bottom edge of the view.
				labelOrigin.set(p.left + pointWidth, (lower ? h : 0));
				drawPoint(pointNames[pointIdx], p, playerDown == 1, lower, hlPoint, canvas, paint, largeDrawing, labelOrigin,
						borderHeight);
				pointIdx++;
				if (pointIdx == 12) {
					lower = true;
				} else
					playerDown = (playerDown == 0 ? 1 : 0);
			}

			Rect b = barArea.getBounds();
			// A tap on the upper bar area tries to enter a checker with the first eligible die,
			// but only while player one has a checker on the bar.
			if (currentMatch != null && currentMatch.parsed && touchPoint != null && !lastSuccess
					&& b.contains(touchPoint.x, touchPoint.y) && currentMatch.greedyBearoff) {
				for (Integer die : (ArrayList<Integer>) dice) {
					if (getCount("player1bar") <= 0)
						continue;
					if (!isEligibleMove("player1bar", die))
						continue;
					if (applyMove("player1bar", die)) {
						lastSuccess = true;
						break;
					}
				}
			}

			if (currentMatch != null && currentMatch.parsed) {
				/* checkers */
				int idx = -1;
				lower = false;
				for (String pt : pointNames) {
					idx++;
					if (idx == 12) {
						lower = true;
					}
					// Stacks are drawn at the point centre. Checkers whose owner is unknown are
					// drawn in magenta.
					int count = getCount(pt);
					int own = getOwner(pt);
					int color = Color.MAGENTA;
					if (own == 1) {
						color = colors.player1Color;
					} else if (own == 0) {
						color = colors.player0Color;
					}
					String arrowStr = getArrowDirection(pt);
					if (lower) {
						drawCheckers(count, pointX[idx] + pointWidth, offsetsBottom, pieceSize, color, canvas, paint,
								arrowStr);
					} else {
						drawCheckers(count, pointX[idx] + pointWidth, offsetsTop, pieceSize, color, canvas, paint,
								arrowStr);
					}
				}
				/* tray */
				int trayX;
				// The trays sit at grid column 1.5 on a flipped board and at 31.5 otherwise.
				// Player zero's tray stacks from the top and player one's from the bottom.
				if (currentMatch.boardFlipped) {
					trayX = (int) (w * 1.5f / gridWidth);
				} else {
					trayX = (int) (w * 31.5f / gridWidth);
				}
				drawCheckers(getCount("player0tray"), trayX, offsetsTop, pieceSize, colors.player0Color, canvas, paint,
						null);
				drawCheckers(getCount("player1tray"), trayX, offsetsBottom, pieceSize, colors.player1Color, canvas,
						paint, null);
				/* bar */
				drawCheckers(getCount("player0bar"), barCenter, offsetsBottomBar, pieceSize, colors.player0Color,
						canvas, paint, null);
				drawCheckers(getCount("player1bar"), barCenter, offsetsTopBar, pieceSize, colors.player1Color, canvas,
						paint, null);
			}
			// The controls area spans columns 21.5 to 30.5 and rows 10 to 16, around the
			// right-hand dice. At 660 by 390 that is x 430 to 610 and y 150 to 240.
			Rect controlsArea = new Rect((int) (w * 21.5f / gridWidth), offsetIncrement5, (int) (w * 30.5f / gridWidth),
					(h * 16) / gridHeight);
			if (currentMatch != null && currentMatch.parsed && touchPoint != null && !lastSuccess
					&& controlsArea.contains(touchPoint.x, touchPoint.y)) {
				// A tap there presses the first button during a cube offer, a forcedMove or undo
				// mode. During a greedyBearoff move it swaps the dice order instead. Otherwise it
				// presses the second button when canReturnToTop is set, and the first when it is
				// not.
				if (currentMatch.cubeOffered || currentMatch.forcedMove)
					for (GameViewCallback l : listeners)
						l.pressActionButton(true);
				else if (canUndo)
					for (GameViewCallback l : listeners)
						l.pressActionButton(true);
				else if (currentMatch.greedyBearoff) {
					flipped = !flipped;
					Collections.reverse(dice);
				} else {
					if (currentMatch.canReturnToTop) {
						for (GameViewCallback l : listeners)
							l.pressActionButton(false);
					} else
						for (GameViewCallback l : listeners)
							l.pressActionButton(true);
				}
			}
			/* dice */
			if (currentMatch.dice != null && currentMatch.dice.size() == 2) {
				Paint dicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				dicePaint.setAntiAlias(true);
				dicePaint.setStyle(Paint.Style.FILL);
				Bitmap dicebm0;
				Bitmap dicebm1;
				Rect bounds;
				Bitmap[] dicebms;
				float sidelength;
				// These states draw the player's dice right of the centre at 3w/4. All other
				// states draw the opponent's dice left of the centre at w/4.
				if (currentMatch.greedyBearoff || currentMatch.diceSwapped || currentMatch.turnIndicator == 1) {
					// f picks which of the server's dice is drawn on the left. Toggling flipped
					// swaps the two images.
					int f = 0;
					if (flipped)
						f = 1;
					dicebms = loadDiceBitmaps((Integer) currentMatch.dice.get(f), (Integer) currentMatch.dice.get(f ^ 1),
							true);
					dicebm0 = dicebms[0];
					dicebm1 = dicebms[1];
					sidelength = getDieScale(f, 0);

					bounds = new Rect(0, 0, dicebm0.getHeight(), dicebm0.getWidth());
					// Both dice sit with their top at row 12, separated by 0.2 of a side either
					// side of the centre. With a 45-pixel side at 3w/4 = 495, the left die spans
					// 441 to 486 and the right die 504 to 549.
					RectF dieArea = new RectF((w * 3) / 4 - (sidelength * 1.2f), (h * 12) / gridHeight,
							(w * 3) / 4 - (sidelength * 0.2f), (h * 12) / gridHeight + sidelength);
					canvas.drawBitmap(dicebm0, bounds, dieArea, dicePaint);
					sidelength = getDieScale(f ^ 1, 1);
					bounds = new Rect(0, 0, dicebm1.getHeight(), dicebm1.getWidth());
					dieArea = new RectF((w * 3) / 4 + (sidelength * 0.2f), (h * 12) / gridHeight,
							(w * 3) / 4 + (sidelength * 1.2f), (h * 12) / gridHeight + sidelength);
					canvas.drawBitmap(dicebm1, bounds, dieArea, dicePaint);
				} else {
					dicebms = loadDiceBitmaps((Integer) currentMatch.dice.get(0), (Integer) currentMatch.dice.get(1),
							false);
					dicebm0 = dicebms[0];
					dicebm1 = dicebms[1];
					sidelength = getDieScale(0, 0);

					bounds = new Rect(0, 0, dicebm0.getHeight(), dicebm0.getWidth());
					RectF dieArea = new RectF(w / 4 - (sidelength * 1.2f), (h * 12) / gridHeight,
							w / 4 - (sidelength * 0.2f), (h * 12) / gridHeight + sidelength);
					canvas.drawBitmap(dicebm0, bounds, dieArea, dicePaint);
					sidelength = getDieScale(1, 1);
					bounds = new Rect(0, 0, dicebm1.getHeight(), dicebm1.getWidth());
					dieArea = new RectF(w / 4 + (sidelength * 0.2f), (h * 12) / gridHeight, w / 4 + (sidelength * 1.2f),
							(h * 12) / gridHeight + sidelength);
					canvas.drawBitmap(dicebm1, bounds, dieArea, dicePaint);
				}

			}
			/* cube */
			if (currentMatch != null && !currentMatch.scoreFound && currentMatch.parsed
					&& !currentMatch.crawfordGame && currentMatch.matchLength != 1 && currentMatch.cubeValue > 0
					&& !(currentMatch.opponentScore == (currentMatch.matchLength - 1)
							&& currentMatch.playerScore == (currentMatch.matchLength - 1))) {
				// The cube is 2 cells square, 40 pixels at a width of 660.
				int cubeSize = (w * 2) / gridWidth;
				Rect cuberect;
				String cubeText = String.valueOf(currentMatch.cubeValue);
				if (currentMatch.isDoubleRoll)
					cubeText = "DR";
				Point textOrigin;
				// An offered cube sits in the dice area left of 3w/4 and shows twice the current
				// value. For example, a cube of 2 is drawn as 4.
				if (currentMatch.cubeOffered) {
					int yc = (h * 12) / gridHeight;
					int xc = (w * 3) / 4;
					/* cube area */
					cuberect = new Rect(xc - cubeSize, yc, xc, (yc + cubeSize));

					/* where to put the text */
					textOrigin = new Point(xc - pointWidth, (yc + (cubeSize * 9) / 10));
					cubeText = String.valueOf(currentMatch.cubeValue * 2);
					if (currentMatch.isDoubleRoll)
						cubeText = "DR";
				} else if (currentMatch.cubeDirection == -1) {
					int yc = (h * 12) / gridHeight, xc = cubeLeft;
					cuberect = new Rect(xc, yc, xc + cubeSize, yc + cubeSize);
					textOrigin = new Point(xc + cubeSize / 2, (yc + (cubeSize * 9) / 10));
				} else if (currentMatch.cubeDirection == 1) {
					// cube sitting on bottom...
					int yc = boardBottom - cubeSize, xc = cubeLeft;
					cuberect = new Rect(xc, yc, xc + cubeSize, boardBottom);
					textOrigin = new Point(xc + cubeSize / 2, boardBottom - cubeSize / 10);
				} else if (currentMatch.cubeDirection == 0) {
					int yc = borderHeight, xc = cubeLeft;
					cuberect = new Rect(xc, yc, xc + cubeSize, (yc + cubeSize));
					textOrigin = new Point(xc + cubeSize / 2, (cubeSize * 9) / 10 + yc);
				} else
					throw new RuntimeException("Invalid cube ownership.");

				// A flipped board mirrors the cube and its text to the right side, using the
				// cached width and 5 extra pixels.
				if (currentMatch.boardFlipped) {
					int left = cuberect.left;
					cuberect.left = boardWidth - cuberect.right - 5;
					cuberect.right = (boardWidth - left);
					textOrigin.x = (boardWidth - textOrigin.x) - 5;
				}
				/* cube text */
				canvas.save();
				Paint cube = new Paint(Paint.ANTI_ALIAS_FLAG);
				cube.setAntiAlias(true);
				cube.setStyle(Paint.Style.FILL);
				cube.setTextAlign(Paint.Align.CENTER);
				cube.setTextSize(pointHeight * 2.5f);
				cube.setColor(colors.cubeColor);
				canvas.drawRect(cuberect, cube);
				cube.setStyle(Paint.Style.STROKE);
				cube.setColor(Color.BLACK);

				canvas.drawRect(cuberect, cube);
				cube.setStyle(Paint.Style.FILL);
				cube.setColor(colors.cubeTextColor);
				canvas.translate(textOrigin.x, textOrigin.y);
				canvas.drawText(cubeText, 0, 0, cube);
				canvas.restore();
				// Cube taps are handled only during a forcedMove with no cube offered, and only
				// when the cube is at mid height or on the bottom.
				if (!currentMatch.cubeOffered && currentMatch.forcedMove && touchPoint != null
						&& (currentMatch.cubeDirection == 1 || currentMatch.cubeDirection == -1)) {
					// tapping the cube picks the second action
					if (cuberect.contains(touchPoint.x, touchPoint.y)) {
						for (GameViewCallback l : listeners)
							l.pressActionButton(false);
					}
				}
			}

			// Clearing the point here is what lets each tap act only once.
			touchPoint = null;
		}

		private void drawGrid(int gridWidth, int gridHeight, int borderWidth, int boardWidth, int boardHeight,
				Canvas canvas, Paint paint, int extraScale) {
			/* draw background */
			canvas.drawColor(colors.backgroundColor);
			paint.setStrokeWidth(borderWidth * 2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colors.gridColor);
			// upper-left x, upper-left y, lower-right x, lower-right y
			canvas.drawRect(borderWidth, borderWidth * extraScale, boardWidth - borderWidth,
					boardHeight - borderWidth * extraScale, paint);
			/* left line */
			float xc = ((boardWidth * 3) / gridWidth) - borderWidth - 2;
			canvas.drawLine(xc, 0, xc, boardHeight, paint);
			float sideWidth = 3.0f * boardWidth / gridWidth;
			/* right line */
			float rightX = boardWidth - sideWidth + borderWidth - 1.0f;
			canvas.drawLine(rightX, 0, rightX, boardHeight, paint);
			if (extraScale > 1) {
				Paint p1 = new Paint(paint);
				p1.setStyle(Paint.Style.FILL_AND_STROKE);
				p1.setStrokeWidth(1.0f);
				canvas.drawRect(0, 0, boardWidth, 2 * borderWidth * extraScale, p1);
				canvas.drawRect(0, boardHeight - 2 * borderWidth * extraScale, boardWidth, boardHeight, p1);
			}
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			/* center bar */
			float halfBar = 1.5f * boardWidth / gridWidth;
			canvas.drawRect(boardWidth / 2.0f - halfBar - 2.0f, 0, boardWidth / 2.0f + halfBar - 2.0f, boardHeight,
					paint);

			/* trays */
			float trayCenter = boardHeight * 12.0f / gridHeight;
			float trayTop = trayCenter - borderWidth * 2;
			float trayBottom = borderWidth * 2 + (boardHeight - trayCenter);
			canvas.drawRect(0, trayTop, sideWidth - 1.0f, trayBottom, paint);
			canvas.drawRect(boardWidth - sideWidth, trayTop, boardWidth, trayBottom, paint);
		}

		/**
		 * Draws the point as a triangle with its base on the outer edge and its tip toward the
		 * middle. With large drawing it also writes a number in the border band.
		 */
		private void drawPoint(String src, Rect b, boolean firstColor, boolean bottomRow, boolean selected,
				Canvas canvas, Paint paint, boolean largeDrawing, Point p, int textSize) {
			paint.setColor(firstColor ? colors.pointColors[0] : colors.pointColors[1]);
			/*
			 * point triangle
			 */
			Point p1;
			Point p2;
			Point p3;
			if (bottomRow) {
				p1 = new Point(b.left, b.bottom);
				p2 = new Point(b.right, b.bottom);
				p3 = new Point((b.right - b.left) / 2 + b.left, b.top);
			} else {
				p1 = new Point(b.left, b.top);
				p2 = new Point(b.right, b.top);
				p3 = new Point((b.right - b.left) / 2 + b.left, b.bottom);
			}
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p3.x, p3.y);
			path.lineTo(p1.x, p1.y);
			path.close();
			canvas.drawPath(path, paint);
			/* point numbers */
			if (largeDrawing) {
				Paint point_number = new Paint(Paint.ANTI_ALIAS_FLAG);
				point_number.setTextSize(textSize);
				point_number.setStrokeWidth(1.0f);
				point_number.setStyle(Paint.Style.FILL);
				point_number.setTextAlign(Paint.Align.CENTER);
				point_number.setColor(Color.WHITE);
				String label;
				// In these states the label is the point name. Otherwise it is 25 minus the name,
				// so point 3 is labelled 22.
				if (currentMatch.greedyBearoff || currentMatch.diceSwapped || currentMatch.cubeOffered
						|| currentMatch.forcedMove) {
					label = src;
				} else {
					label = String.valueOf(25 - Integer.parseInt(src));
				}
				// The label baseline sits 5/6 of the text size below the top edge, or 1/6 above
				// the bottom edge, so the text stays inside the border band.
				canvas.drawText(label, p.x, p.y + (int) (textSize * (bottomRow ? -.167 : .833)), point_number);
			}

		}

		/**
		 * Draws at most five checkers. A count of 0, or -1 for an unknown name, draws none. Above
		 * five, the count is written on a white disc over the fifth checker. For example, 7 gives
		 * five circles with "7" on the last one.
		 */
		private void drawCheckers(int cnt, int xc, int[] offsetList, int radius, int color, Canvas canvas, Paint paint,
				String arrowStr) {
			int checkers = cnt - 1;
			if (checkers > 4)
				checkers = 4;
			/*
			 * draw fill-in for checkers
			 */
			paint.setColor(color);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// radius is pieceSize, and stack steps are about two rows, so neighbouring checkers
			// roughly touch.
			for (int idx = 0; idx <= checkers; idx++) {
				canvas.drawCircle(xc, offsetList[idx], radius, paint);
			}

			/*
			 * draw outline of checkers
			 */
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);
			for (int idx = 0; idx <= checkers; idx++) {
				canvas.drawCircle(xc, offsetList[idx], radius, paint);
			}

			paint.setStrokeWidth(1.0f);
			/*
			 * -1 is up, 1 is down
			 */
			int upDown = -1;
			if (cnt > 5) {
				/*
				 * draw an area to cover the checkers
				 */
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(xc, offsetList[4], radius * 3 / 4, paint);

				/*
				 * display count on top of area
				 */
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.BLACK);
				paint.setTextSize(radius * 3 / 2);
				canvas.drawText(String.valueOf(cnt), xc, offsetList[4] + radius / 2, paint);
			}

			// The stack direction comes from the last two offsets. Top stacks grow downward (1)
			// and bottom stacks upward (-1).
			if (offsetList[4] - offsetList[3] > 0) {
				upDown = 1;
			}
			/*
			 * arrow goes one step beyond the last drawn checker
			 */
			int arrowSize;
			int arrowOverhang;
			// The arrow is placed one step past the fifth slot and pulled back toward the stack.
			// For a top stack ending at 153 with steps of 30 and radius 15, large drawing gives
			// 183 - 12 = 171 and normal drawing 183 - 5 = 178.
			int arrowY = offsetList[4] - offsetList[3] + offsetList[4];
			if (largeDrawing) {
				arrowSize = radius / 4;
				arrowOverhang = (radius * 9) / 16;
				arrowY -= (upDown * arrowSize * 4);
			} else {
				arrowSize = radius / 3;
				arrowOverhang = (radius * 3) / 4;
				arrowY -= (upDown * arrowSize);
			}

			// arrowSize becomes the arrow's half shaft width and arrowOverhang its half length.
			if (showMoveArrows)
				drawArrow(arrowStr, xc, arrowY, arrowSize, arrowOverhang, paint, canvas);

		}

		/*
		 * sx, sy: center of the arrow; center: half width of the shaft; size:
		 * length from the center to the tip
		 */
		private void drawArrow(String dir, int sx, int sy, int center, int size, Paint paint, Canvas canvas) {
			// A null direction draws nothing. The arrow is then drawn as a filled shape, or as a
			// cross, which is how hits marked "x" appear.
			if (dir == null)
				return;
			paint.setColor(Color.MAGENTA);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Horizontal arrows have a shaft from sx - size to sx and a head out to sx + size. The
			// head is twice the shaft's half width on each side. The sign of dx flips the shape
			// for "left".
			if (dir.compareTo("right") == 0 || dir.compareTo("left") == 0) {
				int dx = dir.compareTo("right") == 0 ? 1 : -1;
				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(sx, sy - center);
				path.lineTo(sx, sy - center * 2);
				path.lineTo(sx + dx * size, sy);
				path.lineTo(sx, sy + center * 2);
				path.lineTo(sx, sy + center);
				path.lineTo(sx - dx * size, sy + center);
				path.lineTo(sx - dx * size, sy - center);
				path.close();
				canvas.drawPath(path, paint);
			} else if (dir.compareTo("up") == 0 || dir.compareTo("down") == 0) {
				int dy = dir.compareTo("down") == 0 ? 1 : -1;
				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(sx - center, sy);
				path.lineTo(sx - center * 2, sy);
				path.lineTo(sx, sy + dy * size);
				path.lineTo(sx + center * 2, sy);
				path.lineTo(sx + center, sy);
				path.lineTo(sx + center, sy - dy * size);
				path.lineTo(sx - center, sy - dy * size);
				path.close();
				canvas.drawPath(path, paint);
			} else {
				/* anything else is drawn as a cross */
				int length = (size * 5) / 4;
				Path path = new Path();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(center);
				path.moveTo(sx - length / 2, sy - length / 2);
				path.lineTo(sx + length / 2, sy + length / 2);
				path.moveTo(sx + length / 2, sy - length / 2);
				path.lineTo(sx - length / 2, sy + length / 2);
				canvas.drawPath(path, paint);
			}
		}

		/**
		 * Subtracts the die from the source index. An exact bear-off (0) needs every checker home.
		 * Overshooting gives 0 only for the farthest checker, and only when it is at 6 or lower.
		 * For example, with the farthest checker on 4, a 6 bears it off, but a checker on 3 with
		 * another on 5 cannot use the 6.
		 */
		private int getDestination(int src, int dv) {
			if (src < 0 || src > 25 || dv < 0 || dv > 25)
				throw new RuntimeException("getDestinationPoint bad inputs: src=" + src + ", diceVal=" + dv);
			int dest = src - dv;
			/* negative means bearing off */
			if (dest < 0) {
				int fc = getFarthestCheckerIdx();
				if (fc == src && src <= 6)
					return 0;
				else
					return -1;
			} else if (dest == 0) {
				if (allCheckersHome())
					return dest;
				else
					return -1;
			}
			return dest;
		}

		/**
		 * Returns a die's side length in pixels: scale cells of boardWidth / 33. A die still to
		 * play is drawn at 2.25 cells, a spent one at 1.75. With doubles the two images share the
		 * four plays. With 4 left both are 2.25; with 3, 2 and 2.25; with 2, 1.75 and 2.25; with
		 * 1, 1.75 and 2; with 0, both 1.75. More than four dice throws. Example: boardWidth 660
		 * gives 35 or 45 pixels.
		 */
		private float getDieScale(int idx, int pos) {
			boolean doubles = currentMatch.hasDoubleDice();
			float scale = 1.75f, mediumScale = 2f, largeScale = 2.25f;
			if (doubles) {
				switch (dice.size()) {
				case 0:
					break;
				case 1:
					if (pos != 0)
						scale = mediumScale;
					break;
				case 2:
					if (pos != 0)
						scale = largeScale;
					break;
				case 3:
					scale = (pos == 0 ? mediumScale : largeScale);
					break;
				case 4:
					scale = largeScale;
					break;
				default:
					throw new RuntimeException("Number of dice is invalid!");
				}
			} else {
				// Without doubles, a die value still in dice is drawn large and a spent one small.
				if (dice.contains(currentMatch.dice.get(idx))) {
					scale = largeScale;
				}
			}
			return (scale * boardWidth) / gridWidth;
		}

		/**
		 * Resets every per-turn field, then loads the position through resetBoard. setClickable
		 * lets the view keep receiving the touch events that onTouchEvent passes to View.
		 */
		private void initBoard() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			lastTouch = null;
			animating = false;
			touchPoint = null;
			hasMoved = false;
			movedPoints = new ArrayList();
			movedDice = new ArrayList();
			flipped = false;
			pipTotalTop = -1;
			pipTotalBottom = -1;
			pointCounts = new HashMap();
			pointOwners = new HashMap();
			pointDirections = new SparseArray();
			dice = new ArrayList();
			movablePoints = new ArrayList();
			pendingMove = null;
			resetBoard();
			setClickable(true);
		}

		public BGBoardView(Context context) {
			super(context);
			initBoard();
		}

		public BGBoardView(Context context, AttributeSet attribs) {
			super(context, attribs);
			initBoard();
		}

		/**
		 * Returns null until at least one move is recorded, or when the match path or id is
		 * missing. The request goes to /bg/move/<pathPrefix>/<matchId> with "move" and "submit"
		 * headers.
		 */
		private RequestParams buildMoveRequest() {
			if (currentMatch == null || currentMatch.pathPrefix == null || currentMatch.matchId == null
					|| (movedPoints.size() <= 0 || movedDice.size() <= 0)) {
				return null;
			}
			StringBuilder moveString = new StringBuilder();
			boolean first = true;
			// Each source is written as one letter. An "S" goes first when the first die played
			// was lower than the server's first die. For example, with dice 5 and 3, moves from
			// index 8 with the 3 and then from index 13 give "Shm".
			for (String pt : (ArrayList<String>) movedPoints) {
				char c = pointToLetter(MatchReader.parsePointIndex(pt));
				if (first && (Integer) movedDice.get(0) < (Integer) currentMatch.dice.get(0))
					moveString = new StringBuilder("S").append(c);
				else
					moveString.append(c);
				first = false;
			}
			String path = new StringBuilder("/bg/move/").append(currentMatch.pathPrefix).append("/")
					.append(currentMatch.matchId).toString();
			RequestParams request = new RequestParams(path);
			request.headers.put("move", moveString.toString());
			request.headers.put("submit", "Submit+Move");
			return request;
		}

		/**
		 * Moves one player-one checker and returns false for any other owner. Callers check
		 * legality first, because an unreachable destination throws. A single opposing checker is
		 * hit to player zero's bar, and two or more opposing checkers refuse the move.
		 */
		private boolean moveChecker(String src, int die) {
			if (getOwner(src) != 1)
				return false;
			int source = MatchReader.parsePointIndex(src);
			int dest = getDestination(source, die);
			if (dest < 0)
				throw new RuntimeException("Invalid destination point from: " + src + " with die: " + die);
			String destS = MatchReader.pointToString(dest);
			int sourceCount = getCount(src);
			int destCount = getCount(destS);
			if (getOwner(destS) == 0) {
				if (destCount == 1) {
					// hit: the opponent's checker goes to the bar
					pointCounts.put(src, --sourceCount);
					markDirection(src, "from");
					if (sourceCount == 0)
						pointOwners.remove(src);
					pointCounts.put(destS, 1);
					pointOwners.put(destS, currentMatch.playerOneColor);
					pointCounts.put("player0bar", (Integer) pointCounts.get("player0bar") + 1);
					pointOwners.put("player0bar", currentMatch.playerZeroColor);
					markDirection(destS, "x");
				} else
					return false;
			} else {
				pointCounts.put(src, --sourceCount);
				markDirection(src, "from");
				// An emptied source loses its owner entry, except index 25, which keeps it.
				if (sourceCount == 0 && source != 25)
					pointOwners.remove(src);
				pointCounts.put(destS, destCount + 1);
				pointOwners.put(destS, currentMatch.playerOneColor);
				markDirection(destS, "to");
			}
			return true;
		}

		private static char pointToLetter(int point) {
			// Letters follow the index, so 1 is 'a', 8 is 'h' and 25 is 'y'. Slot 0 is never
			// returned because 0 is rejected.
			char[] points = new char[] { 0, 'a', 'b', 'c', 'd', 'e',
					'f', 'g', 'h', 'i', 'j', 'k', 'l',
					'm', 'n', 'o', 'p', 'q', 'r', 's',
					't', 'u', 'v', 'w', 'x', 'y' };
			if (point <= 0 || point > 25)
				throw new RuntimeException("Couldn't determine alpha for point " + point);
			return points[point];
		}

		/**
		 * Stores an arrow for the point's screen slot. "x" marks a hit. "to" becomes up on the top
		 * row and down on the bottom row. "from" becomes left or right depending on the row and
		 * the flip. A later mark on the same slot replaces the earlier one.
		 */
		private void markDirection(String point, String direction) {
			if (direction == null || point == null || !pointCounts.containsKey(point) || MatchReader.isBarOrTray(point))
				return;
			String[] pointNames;
			if (currentMatch.boardFlipped)
				pointNames = MatchReader.pointNamesFlipped;
			else
				pointNames = MatchReader.pointNamesNormal;
			int i = 0;
			for (String pn : pointNames) {
				if (point.compareTo(pn) == 0) {
					if (direction.compareTo("x") == 0) {
						pointDirections.put(i, direction);
					} else if (direction.compareTo("to") == 0) {
						String dir = i < 12 ? "up" : "down";
						pointDirections.put(i, dir);
					} else {
						String dir;
						if ((currentMatch.boardFlipped ? (i < 12) : (i >= 12)))
							dir = "right";
						else
							dir = "left";
						pointDirections.put(i, dir);
					}
					return;
				}
				i++;
			}
		}

		/**
		 * Removes the first die equal to the value, unboxing each Integer to compare. It throws
		 * when the value is not present, so callers pass only dice they found in the list.
		 */
		private void removeDie(int die) {
			int idx = 0;
			if (dice == null) {
				throw new RuntimeException("Trying to remove die from null list!");
			}
			for (Integer d : (ArrayList<Integer>) dice) {
				if (d == die) {
					dice.remove(idx);
					return;
				}
				++idx;
			}
			throw new RuntimeException("Unable to remove a die from list!");
		}

		/**
		 * Copies the server's tallies, owners and arrows into new maps, so local moves never
		 * change currentMatch. A finished or unready match leaves the board empty. The order
		 * matters: loadDice fills the dice that updateMovablePoints reads, and recountPips then
		 * reports the totals.
		 */
		public void resetBoard() {
			hasMoved = false;
			touchPoint = null;
			movedPoints = new ArrayList();
			movedDice = new ArrayList();
			flipped = false;
			pendingMove = null;
			if (currentMatch != null && currentMatch.parsed && !currentMatch.scoreFound) {
				pointCounts = new HashMap(currentMatch.pointTallies);
				pointOwners = new HashMap(currentMatch.pointOwners);
				pointDirections = currentMatch.arrowImages.clone();
			} else {
				pointCounts = new HashMap();
				pointOwners = new HashMap();
				pointDirections = new SparseArray();
			}
			loadDice();
			updateMovablePoints();
			recountPips();
		}

		public void resetAndRedraw() {
			resetBoard();
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRGB(0, 0, 0);
			// Edit mode stops before drawBoard, so a layout preview never reads currentMatch.
			if (isInEditMode())
				return;
			long now = System.currentTimeMillis();
			if (animating && animationStart == 0)
				animationStart = now;
			else if (animating) {
				animationStart = now;
			}
			drawBoard(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent m) {
			try {
				// ACTION_DOWN returns true so that the view keeps getting this gesture's events,
				// and it tells listeners setSelected(false).
				if (m.getAction() == MotionEvent.ACTION_DOWN) {
					for (GameViewCallback l : listeners)
						l.setSelected(false);
					return true;
				} else if (m.getAction() == MotionEvent.ACTION_UP && currentMatch != null) {
					// ACTION_UP only records the point and requests a redraw. The move itself
					// happens in drawBoard.
					touchPoint = new Point((int) m.getX(), (int) m.getY());
					lastTouch = touchPoint;
					AppUtils.log(this.toString(), "touch: x=" + m.getX() + " y=" + m.getY());
					invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.onTouchEvent(m);
		}

		/**
		 * Returns -1 for an unknown name or a null count, so callers can test for a count greater
		 * than 0.
		 */
		public int getCount(String src) {
			Integer n = null;
			if (pointCounts.containsKey(src)) {
				n = (Integer) pointCounts.get(src);
			}
			if (n == null)
				return -1;
			else
				return n;
		}

		/**
		 * Returns -2 while the match or either player's colour is unavailable, 1 or 0 when the
		 * stored colour matches player one or player zero, and -1 otherwise.
		 */
		public int getOwner(String src) {
			if (currentMatch == null || !currentMatch.parsed || currentMatch.playerOneColor == null
					|| currentMatch.playerZeroColor == null)
				return -2;
			if (pointOwners.containsKey(src)) {
				String c = (String) pointOwners.get(src);
				if (c != null) {
					if (c.equals(currentMatch.playerOneColor))
						return 1;
					else if (c.equals(currentMatch.playerZeroColor))
						return 0;
				}
			}
			return -1;
		}
	}

	/**
	 * Shows userName, playerPips and playerScore in player1Color. In a Crawford game a
	 * star marks the leader.
	 */
	public static class MyScoreView extends View {
		Paint paint = null;
		/**
		 * -1 means not loaded yet. onDraw then loads it from the reader, and setPipCount ignores
		 * any negative value.
		 */
		int pipCount = -1;

		void initPaint() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			pipCount = -1;
		}

		public MyScoreView(Context context) {
			super(context);
			initPaint();
		}

		public MyScoreView(Context context, AttributeSet attribs) {
			super(context, attribs);
			initPaint();
		}

		/**
		 * Uses the server's pip string. A value that is not a number makes parseInt throw.
		 */
		public void loadPipCount() {
			if (currentMatch.playerPips != null)
				setPipCount(Integer.parseInt(currentMatch.playerPips));
		}

		/**
		 * Does the same as loadPipCount and also requests a redraw. Undo uses it to replace local
		 * totals with the server's.
		 */
		public void refreshPipCount() {
			if (currentMatch.playerPips != null) {
				setPipCount(Integer.parseInt(currentMatch.playerPips));
				postInvalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRGB(0, 0, 0);
			if (isInEditMode())
				return;
			if (currentMatch == null || !currentMatch.parsed || currentMatch.scoreFound)
				return;
			int h = getMeasuredHeight();
			int w = getMeasuredWidth();
			int ch = Color.parseColor("#FF3C3C3C");
			canvas.drawColor(ch);
			float line = w / 10.0f;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			int textSize = (int) (5.0f * line / 3.0f);
			float spaceCorrection = line / 2.0f;
			paint.setStrokeWidth(line);
			paint.setColor(colors.player1Color);
			canvas.drawRect(line, line, w - line, line + (h - line * 2.0f), paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1.5f);
			canvas.drawRect(line - spaceCorrection, line - spaceCorrection, w - line + spaceCorrection,
					line + (h - line * 2.0f) + spaceCorrection, paint);
			canvas.drawRect(line + spaceCorrection, line + spaceCorrection, w - line - spaceCorrection,
					line + (h - line * 2.0f) - spaceCorrection, paint);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.WHITE);
			// Name, pips and score are drawn on three lines centred around the middle, one text
			// size apart. The pip line appears only when the reader has pips.
			canvas.drawText(currentMatch.userName, w / 2.0f, h / 2.0f - textSize / 2.0f, paint);
			if (currentMatch.hasPips) {
				if (pipCount < 0)
					loadPipCount();
				if (pipCount >= 0)
					canvas.drawText(pipCount + " pips", w / 2.0f, h / 2.0f + textSize / 2.0f, paint);
			}
			canvas.drawText(
					"score: " + currentMatch.playerScore
							+ ((currentMatch.crawfordGame && (currentMatch.playerScore > currentMatch.opponentScore))
									? "*" : ""),
					w / 2.0f, h / 2.0f + textSize * 1.5f, paint);
		}

		public void setPipCount(int count) {
			if (count >= 0) {
				pipCount = count;
			}
		}

		/**
		 * Negative counts are ignored and do not trigger a redraw.
		 */
		public void setPipCountAndDraw(int count) {
			if (count >= 0) {
				setPipCount(count);
				postInvalidate();
			}
		}
	}

	/**
	 * Shows opponentName, opponentPips and opponentScore in player0Color. In a Crawford game a
	 * star marks the leader.
	 */
	public static class OppScoreView extends View {
		Paint paint = null;
		/**
		 * Starts unloaded at -1, like MyScoreView, and is filled from the opponent's pip string.
		 */
		int pipCount = -1;

		void initPaint() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			pipCount = -1;
		}

		public OppScoreView(Context context) {
			super(context);
			initPaint();
		}

		public OppScoreView(Context context, AttributeSet attribs) {
			super(context, attribs);
			initPaint();
		}

		public void loadPipCount() {
			if (currentMatch.opponentPips != null)
				setPipCount(Integer.parseInt(currentMatch.opponentPips));
		}

		public void refreshPipCount() {
			if (currentMatch.opponentPips != null) {
				setPipCount(Integer.parseInt(currentMatch.opponentPips));
				postInvalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRGB(0, 0, 0);
			if (isInEditMode())
				return;
			if (currentMatch == null || !currentMatch.parsed || currentMatch.scoreFound)
				return;
			int h = getMeasuredHeight();
			int w = getMeasuredWidth();
			int ch = Color.parseColor("#FF3C3C3C");
			canvas.drawColor(ch);
			// Uses the same frame and text sizes as MyScoreView, in player zero's colour.
			float line = w / 10.0f;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			int textSize = (int) (5.0f * line / 3.0f);
			float spaceCorrection = line / 2.0f;
			paint.setStrokeWidth(line);
			paint.setColor(colors.player0Color);
			canvas.drawRect(line, line, w - line, line + (h - line * 2.0f), paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1.5f);
			canvas.drawRect(line - spaceCorrection, line - spaceCorrection, w - line + spaceCorrection,
					line + (h - line * 2.0f) + spaceCorrection, paint);
			canvas.drawRect(line + spaceCorrection, line + spaceCorrection, w - line - spaceCorrection,
					line + (h - line * 2.0f) - spaceCorrection, paint);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.WHITE);
			canvas.drawText(currentMatch.opponentName, w / 2.0f, h / 2.0f - textSize / 2.0f, paint);
			if (currentMatch.hasPips) {
				if (pipCount < 0)
					loadPipCount();
				if (pipCount >= 0)
					canvas.drawText(pipCount + " pips", w / 2.0f, h / 2.0f + textSize / 2.0f, paint);
			}
			canvas.drawText(
					"score: " + currentMatch.opponentScore
							+ ((currentMatch.crawfordGame && (currentMatch.opponentScore > currentMatch.playerScore))
									? "*" : ""),
					w / 2.0f, h / 2.0f + textSize * 1.5f, paint);
		}

		public void setPipCount(int count) {
			if (count >= 0) {
				pipCount = count;
			}
		}

		public void setPipCountAndDraw(int count) {
			if (count >= 0) {
				setPipCount(count);
				postInvalidate();
			}
		}
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it. Reply opens the chat dialog in reply
	 * mode with the given request.
	 */
	private void showReplyDialog(String boardText, final RequestParams theRequest) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(boardText).setCancelable(false).setPositiveButton("Reply",
				(dialog, id) -> onReplyClicked(theRequest, dialog, id))
				.setNegativeButton("Dismiss", (dialog, id) -> onDismissClicked(dialog, id));
		AlertDialog replyAlert = builder.create();
		replyAlert.show();

	}

	/**
	 * isReply sets the "quote" header in sendChat, on for a reply and off otherwise.
	 */
	private void showChatDialog(RequestParams theRequest, boolean isReply) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Send Match Chat to " + currentMatch.opponentName + ":");
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);
		alert.setPositiveButton("Submit", (dialog, id) -> sendChat(input, theRequest, isReply, dialog, id));
		alert.setNegativeButton("Cancel", (dialog, id) -> onChatCancelClicked(dialog, id));
		alert.show();
	}

	/**
	 * Yes sends the request through sendRequest, and No cancels. Nothing is sent until the user
	 * chooses.
	 */
	private void showConfirmDialog(String message, final RequestParams theRequest) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton("Yes",
				(dialog, id) -> onYesClicked(theRequest, dialog, id))
				.setNegativeButton("No", (dialog, id) -> onNoClicked(dialog, id));
		AlertDialog replyAlert = builder.create();
		replyAlert.show();

	}

	private void showPmDialog(final Activity me) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Send PM to " + currentMatch.opponentName + ":");
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);
		alert.setPositiveButton("Submit", (dialog, id) -> sendPm(input, me, dialog, id));
		alert.setNegativeButton("Cancel", (dialog, id) -> onPmCancelClicked(dialog, id));
		alert.show();

	}

	/**
	 * The board and score views register this listener, but taps are handled by their touch code
	 * and the gesture detector.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Shows the banner when it is wanted, hides it when it is not wanted but was shown, and then
	 * records the state.
	 */
	private void refreshBanner() {
		if (bannerWanted)
			showBanner();
		else if (bannerVisible)
			hideBanner();
		bannerVisible = bannerWanted;
	}

	/**
	 * Layout ids serve as style markers, so loadDiceBitmaps can compare them with boardStyle.
	 */
	private static int getStyleAlt() {
		return LayoutIds.layoutItem;
	}

	private static int getStyleDefault() {
		return LayoutIds.layoutMain;
	}

	/**
	 * Both values must be 1..6, since they index the six images. With forPlayer true the player's
	 * dice of the style are used, with false the opponent's. The default style uses the style-2
	 * images, the alternate style the style-1 images, and any other style the base set.
	 */
	private static Bitmap[] loadDiceBitmaps(int val1, int val2, boolean forPlayer) {
		int[] playerDice = new int[] { DrawableIds.playerDie1, DrawableIds.playerDie2, DrawableIds.playerDie3,
				DrawableIds.playerDie4, DrawableIds.playerDie5, DrawableIds.playerDie6 };
		int[] opponentDice = new int[] { DrawableIds.opponentDie1, DrawableIds.opponentDie2, DrawableIds.opponentDie3,
				DrawableIds.opponentDie4, DrawableIds.opponentDie5, DrawableIds.opponentDie6 };
		int[] style2PlayerDice = new int[] { DrawableIds.style2PlayerDie1, DrawableIds.style2PlayerDie2,
				DrawableIds.style2PlayerDie3, DrawableIds.style2PlayerDie4, DrawableIds.style2PlayerDie5,
				DrawableIds.style2PlayerDie6 };
		int[] style2OpponentDice = new int[] { DrawableIds.style2OpponentDie1, DrawableIds.style2OpponentDie2,
				DrawableIds.style2OpponentDie3, DrawableIds.style2OpponentDie4, DrawableIds.style2OpponentDie5,
				DrawableIds.style2OpponentDie6 };
		int[] style1PlayerDice = new int[] { DrawableIds.style1PlayerDie1, DrawableIds.style1PlayerDie2,
				DrawableIds.style1PlayerDie3, DrawableIds.style1PlayerDie4, DrawableIds.style1PlayerDie5,
				DrawableIds.style1PlayerDie6 };
		int[] style1OpponentDice = new int[] { DrawableIds.style1OpponentDie1, DrawableIds.style1OpponentDie2,
				DrawableIds.style1OpponentDie3, DrawableIds.style1OpponentDie4, DrawableIds.style1OpponentDie5,
				DrawableIds.style1OpponentDie6 };
		int[] opponentSet = opponentDice;
		int[] playerSet = playerDice;
		// Values outside 1 to 6 index past the six-entry arrays and throw.
		if (boardStyle == getStyleDefault()) {
			playerSet = style2PlayerDice;
			opponentSet = style2OpponentDice;
		} else if (boardStyle == getStyleAlt()) {
			playerSet = style1PlayerDice;
			opponentSet = style1OpponentDice;
		}
		int val1Res, val2Res;
		if (forPlayer) {
			val1Res = playerSet[val1 - 1];
			val2Res = playerSet[val2 - 1];
		} else {
			val1Res = opponentSet[val1 - 1];
			val2Res = opponentSet[val2 - 1];
		}
		// The two bitmaps are decoded again on every board draw that shows dice.
		Bitmap bitmap1 = BitmapFactory.decodeResource(resources, val1Res);
		Bitmap bitmap2 = BitmapFactory.decodeResource(resources, val2Res);
		return new Bitmap[] { bitmap1, bitmap2 };
	}

	/**
	 * Turns horizontal flings on the board and score views into onResult calls. A left swipe
	 * passes true.
	 */
	static class BoardGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final ArrayList listeners = new ArrayList();

		public void addListener(ResultListener l) {
			listeners.add(l);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector follow the gesture on to onFling.
			return true;
		}

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private static final int SWIPE_FAIL_THRESHOLD_Y = 250;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling that moves more than 250 pixels vertically is ignored. Otherwise it needs
			// more than 120 pixels across and more than 200 pixels per second. For example, a
			// fling from x 400 to 200 reports a left swipe. Errors are ignored, and false lets the
			// event reach the view.
			try {
				float diffAbsY = Math.abs(e1.getY() - e2.getY());
				float diffX = e1.getX() - e2.getX();
				if (diffAbsY > SWIPE_FAIL_THRESHOLD_Y) {
					return false;
				} else if (diffX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					for (ResultListener l : (ArrayList<ResultListener>) listeners)
						l.onResult(true);
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					for (ResultListener l : (ArrayList<ResultListener>) listeners)
						l.onResult(false);
				}
			} catch (Exception e) {
				// ignored
			}
			return false;

		}
	}

	/**
	 * The reply dialog closes after the chat dialog opens.
	 */
	private void onReplyClicked(final RequestParams theRequest, DialogInterface dialog, int id) {
		showChatDialog(theRequest, true);
		dialog.dismiss();
	}

	private static void onDismissClicked(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	private void onYesClicked(final RequestParams theRequest, DialogInterface dialog, int id) {
		sendRequest(theRequest);
	}

	private static void onNoClicked(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * Whether the detector consumes the event decides whether the view's own onTouchEvent still
	 * sees it.
	 */
	private boolean onBoardTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private void onBannerClick(View view) {
		try {
			bannerWanted = false;
			refreshBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the banner and records whether this press is "Next Game" before sending. handleResult
	 * reads nextGame when the reply arrives.
	 */
	private void onFirstButtonClick(Button b0, View v) {
		try {
			bannerWanted = false;
			refreshBanner();
			nextGame = b0.getText().toString().matches("Next Game");
			confirmAndSend(firstMatchRequest, true);
			b0.postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onSecondButtonClick(View v) {
		try {
			bannerWanted = false;
			refreshBanner();
			confirmAndSend(secondMatchRequest, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undo restores the server position, refreshes the pip labels and, through setUndoShown(false),
	 * leaves undo mode.
	 */
	private void onUndoClick(BGBoardView bg, View v) {
		try {
			bg.resetAndRedraw();
			refreshScores();
			setUndoShown(false);
			findViewById(ViewIds.buttonPanel).invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * al is the pending action list captured when updateMatchView set the listener. Chat is built
	 * on the first action's request.
	 */
	private void onChatClick(ArrayList al, View v) {
		try {
			showChatDialog(((MatchReader.PendingAction) al.get(0)).request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPmClick(Activity me, View v) {
		try {
			showPmDialog(me);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A saved instance state takes priority over the intent extras. Without a selected entry, the
	 * first match in the list is used. Style index 0 maps to layoutList, 1 to layoutItem, and
	 * anything else to layoutMain.
	 */
	private void initViews(Bundle savedInstanceState) {
		int styleIndex;
		playedMatchIds = new ArrayList();
		ArrayList myMatchList;
		MatchEntry myMatch;
		if (savedInstanceState != null) {
			myMatchList = savedInstanceState.getParcelableArrayList("mMatchList");
			myMatch = savedInstanceState.getParcelable("m_aMatch");
		} else {
			Bundle extras = getIntent().getExtras();
			myMatchList = extras.getParcelableArrayList("matchList");
			myMatch = extras.getParcelable("selectedMatchInfo");
		}
		if (myMatchList != null) {
			matchList = myMatchList;
			if (myMatch != null) {
				selectedMatch = myMatch;
			} else if (!matchList.isEmpty())
				selectedMatch = (MatchEntry) matchList.get(0);
		}
		BoardGestureListener gestureListener = new BoardGestureListener();
		gestureDetector = new GestureDetector(this, gestureListener);
		touchListener = (v, event) -> onBoardTouch(v, event);
		gestureListener.addListener(this);

		uiHandler = new Handler();
		messageHandler = new MatchHandler(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		session = new NetworkService();
		String defaultStyle = "0";
		String styleKey = this.getString(StringIds.prefBoardStyle);
		String result = prefs.getString(styleKey, defaultStyle);
		if (result == null) {
			styleIndex = 0;
		} else {
			styleIndex = Integer.parseInt(result);
		}
		largeDrawing = prefs.getBoolean(getString(StringIds.prefLargeDrawing), true);
		showMoveArrows = prefs.getBoolean(getString(StringIds.prefMoveArrows), true);
		defaultBanner = prefs.getBoolean(getString(StringIds.prefShowBanner), true);
		if (styleIndex == 0)
			boardStyle = LayoutIds.layoutList;
		else if (styleIndex == 1)
			boardStyle = LayoutIds.layoutItem;
		else
			boardStyle = LayoutIds.layoutMain;
		resources = getResources();
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(MenuIds.matchPlayer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Button b0 = findViewById(ViewIds.firstButton);
		Button b1 = findViewById(ViewIds.secondButton);
		// All buttons start hidden. updateMatchView shows them once the first result arrives.
		b0.setVisibility(View.INVISIBLE);
		b1.setVisibility(View.INVISIBLE);
		final Button b2 = findViewById(ViewIds.undoButton);
		b2.setVisibility(View.INVISIBLE);
		final Button b4 = findViewById(ViewIds.chatButton);
		b4.setVisibility(View.INVISIBLE);
		findViewById(ViewIds.loadingIndicator).setVisibility(View.INVISIBLE);
		b0.setTextColor(Color.BLACK);
		b1.setTextColor(Color.BLACK);
		b4.setTextColor(Color.BLACK);
		b2.setTextColor(Color.BLACK);
		TextView banner = findViewById(ViewIds.bannerText);
		banner.setOnClickListener(v -> onBannerClick(v));
		setUndoShown(false);
		final BGBoardView bg = findViewById(ViewIds.boardView);

		bg.setBoardListener(this);
		bg.setOnClickListener(this);
		// The board and both score views share the gesture listener, so a swipe on any of them
		// toggles the banner.
		bg.setOnTouchListener(touchListener);
		OppScoreView osv = findViewById(ViewIds.oppScoreView);
		osv.setOnClickListener(this);
		osv.setOnTouchListener(touchListener);
		MyScoreView msv = findViewById(ViewIds.myScoreView);
		msv.setOnClickListener(this);
		msv.setOnTouchListener(touchListener);

		b0.setOnClickListener(v -> onFirstButtonClick(b0, v));
		b1.setOnClickListener(v -> onSecondButtonClick(v));
		b2.setOnClickListener(v -> onUndoClick(bg, v));
		apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Requests without a name are dropped, as are requests made while a worker is still running.
	 * movedThisMatch is read from the previous reader before it is replaced. The new reader
	 * reports back through messageHandler.
	 */
	private void sendRequest(RequestParams theRequest) {
		try {
			if (theRequest == null || theRequest.name == null || theRequest.name.length() <= 0)
				return;
			if (worker == null || !worker.isAlive()) {
				showLoading();
				movedThisMatch = currentMatch != null && currentMatch.canReturnToTop;
				currentMatch = new MatchReader(session, messageHandler, theRequest, selectedMatch.ownerName,
						selectedMatch.userName, selectedMatch.opponentName, movedThisMatch);
				worker = new Thread(currentMatch);
				worker.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text is kept in chatText and sent encoded under the "chat" header. "quote" is on for a
	 * reply and off otherwise.
	 */
	private void sendChat(EditText chatText, RequestParams theRequest, boolean isReply, DialogInterface dialog, int whichButton) {
		String chatContents = chatText.getText().toString();
		this.chatText = chatContents;
		String isQuote = isReply ? "on" : "off";
		RequestParams param = new RequestParams(theRequest);
		param.headers.put("quote", isQuote);
		param.headers.put("chat", AppUtils.encode(chatContents));
		sendRequest(param);
	}

	private static void onChatCancelClicked(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Sent through NetworkService.service rather than a MatchReader, so currentMatch isn't
	 * replaced.
	 */
	private void sendPm(EditText chatText, final Activity me, DialogInterface dialog, int whichButton) {
		// The message goes to bg/sendmsg/ followed by the opponent's id, with "submit" and encoded
		// "text" headers. MessageSentCallback handles the reply.
		String chatContents = chatText.getText().toString(), opponentNo = currentMatch.opponentId;
		final String path = "bg/sendmsg/" + opponentNo;
		RequestParams theRequest = new RequestParams(path);
		theRequest.headers.put("submit", "Send");
		theRequest.headers.put("text", AppUtils.encode(chatContents));
		NetworkService.service.postForm(theRequest.name, theRequest.headers).enqueue(new MessageSentCallback(this, me));
		dialog.dismiss();
	}

	private static void onPmCancelClicked(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Used by onStart and onStop for the App Indexing start and end calls.
	 */
	public Action getViewAction() {
		Thing object = new Thing.Builder().setName("MatchPlayer Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();

		return new Action.Builder("http://schema.org/ViewAction").setObject(object)
				.setActionStatus("http://schema.org/CompletedActionStatus").build();
	}

	static class MatchHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a finished activity from being
		 * collected. Messages that arrive after it is gone are dropped.
		 */
		private final WeakReference playerRef;

		MatchHandler(MatchPlayer m) {
			playerRef = new WeakReference(m);
		}

		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;
			MatchPlayer m = (MatchPlayer) playerRef.get();
			if (m != null) {
				m.handleResult(result);
			}
		}
	}

	/**
	 * The upper total belongs to this player's view and the lower total to the opponent's.
	 * Negative totals are ignored by setPipCountAndDraw.
	 */
	@Override
	public void onPositionChanged(int upper, int lower) {
		try {
			((MyScoreView) this.findViewById(ViewIds.myScoreView)).setPipCountAndDraw(upper);
			((OppScoreView) this.findViewById(ViewIds.oppScoreView)).setPipCountAndDraw(lower);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleResult(int result) {
		// A result of 1 is treated as a failed fetch: a toast is shown and the activity finishes
		// with RESULT_CANCELED.
		if (result == 1) {
			hideLoading();
			Toast.makeText(MatchPlayer.this, "Unable to retrieve match data. Please try again.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		} else if (currentMatch == null || !currentMatch.parsed || !movedThisMatch) {
			updateMatchView();
			BGBoardView bg = findViewById(ViewIds.boardView);
			bg.resetBoard();
			hideLoading();
			findViewById(ViewIds.buttonPanel).postInvalidate();
			bg.postInvalidate();
			findViewById(ViewIds.boardPanel).postInvalidate();
			findViewById(ViewIds.myScoreView).postInvalidate();
			findViewById(ViewIds.oppScoreView).postInvalidate();
			if (currentMatch != null && currentMatch.greedyBearoff && !bg.movesMatchServer())
				AppUtils.log(LOGID, "compareAllowedPoints() didn't match!");
		} else {
			// Otherwise the match counts as played. The next match loads only after "Next Game"
			// while entries remain. Otherwise the activity finishes, returning the played ids.
			playedMatchIds.add(selectedMatch.matchId);
			matchList.remove(selectedMatch);
			if (nextGame && !matchList.isEmpty()) {
				selectedMatch = (MatchEntry) matchList.get(0);
				loadNextMatch();
			} else {
				hideLoading();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				Intent resultData = new Intent();
				resultData.putExtra("playedMatchIDList", playedMatchIds);
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
	}

	/**
	 * A left swipe hides the banner and a right swipe shows it.
	 */
	@Override
	public void onResult(boolean leftSwipe) {
		bannerWanted = !leftSwipe;
		refreshBanner();
	}

	/**
	 * In undo mode the request becomes the move built on the board, and a failed or empty build
	 * sets the result to false. The cube-offer and forcedMove checks then set the result again.
	 * Each one shows a confirm dialog, and sends nothing now, when the matching verify flag is
	 * set. For example, accepting an offered double with acceptVerify set waits for Yes.
	 */
	private void confirmAndSend(RequestParams theRequest, boolean yesButton) {
		boolean result = true;
		if (canUndo) {
			RequestParams moveRequest;
			try {
				BGBoardView bg = findViewById(ViewIds.boardView);
				moveRequest = bg.buildMoveRequest();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				moveRequest = null;
				result = false;
			}

			if (moveRequest == null)
				result = false;
			else
				theRequest = moveRequest;
		}
		if (currentMatch != null && currentMatch.cubeOffered) {
			if (yesButton) {
				if (currentMatch.acceptVerify) {
					showConfirmDialog("Are you sure you want to accept the double?", theRequest);
					result = false;
				} else {
					result = true;
				}
			} else {
				if (currentMatch.declineVerify) {
					showConfirmDialog("Are you sure you want to decline the double?", theRequest);
					result = false;
				} else {
					result = true;
				}
			}
		}
		if (currentMatch != null && currentMatch.forcedMove) {
			if (yesButton) {
				result = true;
			} else {
				if (currentMatch.doubleVerify) {
					showConfirmDialog("Are you sure you want to offer a double?", theRequest);
					result = false;
				} else {
					result = true;
				}
			}
		}
		if (result) {
			sendRequest(theRequest);
		}
	}

	/**
	 * Blocks until a running worker finishes, so the result reflects any match completed by it.
	 * RESULT_OK carries the played ids only when there are any.
	 */
	@Override
	public void onBackPressed() {
		if (worker != null && worker.isAlive()) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
		if (!playedMatchIds.isEmpty()) {
			Intent resultData = new Intent();
			resultData.putExtra("playedMatchIDList", playedMatchIds);
			setResult(RESULT_OK, resultData);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.log(LOGID, "onCreate() m_mr: " + (currentMatch != null ? currentMatch.toString() : "null"));
		// initViews must run first, because it sets the views, session and styles that
		// loadNextMatch uses.
		initViews(savedInstanceState);
		loadNextMatch();
	}

	/**
	 * Clears every per-match field and the static undo flag, rebuilds colors for the current
	 * style, and hides the buttons. It then requests selectedMatch's moveUrl. With currentMatch
	 * null, sendRequest sets movedThisMatch to false.
	 */
	private void loadNextMatch() {
		currentMatch = null;
		firstMatchRequest = null;
		secondMatchRequest = null;
		movedThisMatch = false;
		nextGame = false;
		hasResumed = false;
		canUndo = false;
		savedRequest = null;
		savedButtonText = null;
		buttonWasVisible = false;
		chatText = null;
		worker = null;
		bannerWanted = defaultBanner;
		colors = new BoardColors(boardStyle);
		Button b0 = findViewById(ViewIds.firstButton);
		Button b1 = findViewById(ViewIds.secondButton);
		View b2 = findViewById(ViewIds.undoButton);
		View b4 = findViewById(ViewIds.chatButton);
		b0.setVisibility(View.INVISIBLE);
		b1.setVisibility(View.INVISIBLE);
		b2.setVisibility(View.INVISIBLE);
		b4.setVisibility(View.INVISIBLE);
		b0.setText(null);
		b1.setText(null);
		b0.postInvalidate();
		try {
			sendRequest(new RequestParams(selectedMatch.moveUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while the banner is hidden. The text comes from describeMatch, and a hide is
	 * scheduled before the intro animation starts.
	 */
	private void showBanner() {
		TextView banner = findViewById(ViewIds.bannerText);
		if (!bannerWanted)
			return;
		if (banner.getVisibility() == View.INVISIBLE) {
			banner.setText(selectedMatch.describeMatch());
			Animation introAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.attrColor);
			scheduleHideBanner();
			banner.setVisibility(View.VISIBLE);
			banner.bringToFront();
			banner.startAnimation(introAnimation);
		}
	}

	/**
	 * Clears both flags, so a hidden banner stays unwanted until a swipe or selection asks for it
	 * again.
	 */
	private void hideBanner() {
		bannerWanted = false;
		bannerVisible = false;
		TextView banner = findViewById(ViewIds.bannerText);
		if (banner.getVisibility() == View.VISIBLE) {
			Animation outroAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.attrSize);
			banner.startAnimation(outroAnimation);
			banner.setVisibility(View.INVISIBLE);
			banner.invalidate();
		}
	}

	private void hideLoading() {
		findViewById(ViewIds.loadingIndicator).setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces the score views' pip counts with the reader's values and redraws them.
	 */
	private void refreshScores() {
		try {
			((MyScoreView) this.findViewById(ViewIds.myScoreView)).refreshPipCount();
			((OppScoreView) this.findViewById(ViewIds.oppScoreView)).refreshPipCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on later resumes. It closes the old session, makes a new one from the preferences,
	 * clears the per-match state and requests the selected match again. The colors and
	 * secondMatchRequest are kept.
	 */
	private void reloadMatch() {
		AppUtils.log(LOGID, "reloadMatch() m_mr: " + (currentMatch != null ? currentMatch.toString() : "null"));
		currentMatch = null;
		firstMatchRequest = null;
		savedRequest = null;
		savedButtonText = null;
		if (session != null) {
			session.close();
			session = null;
		}
		session = AppUtils.createSession(prefs);
		movedThisMatch = false;
		worker = null;
		nextGame = false;
		canUndo = false;
		buttonWasVisible = false;
		chatText = null;
		bannerWanted = defaultBanner;
		ViewGroup vg = findViewById(android.R.id.content);
		BGBoardView bg = findViewById(ViewIds.boardView);
		OppScoreView osv = findViewById(ViewIds.oppScoreView);
		MyScoreView msv = findViewById(ViewIds.myScoreView);
		View b0 = findViewById(ViewIds.firstButton);
		View b1 = findViewById(ViewIds.secondButton);
		View b2 = findViewById(ViewIds.undoButton);
		View b4 = findViewById(ViewIds.chatButton);
		b0.setVisibility(View.INVISIBLE);
		b1.setVisibility(View.INVISIBLE);
		b2.setVisibility(View.INVISIBLE);
		b4.setVisibility(View.INVISIBLE);
		try {
			sendRequest(new RequestParams(selectedMatch.moveUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
		vg.invalidate();
	}

	/**
	 * Drops the banner flag without animating it, then clicks the first or second button so the
	 * usual click handlers run.
	 */
	@Override
	public void pressActionButton(boolean yesButton) {
		if (bannerWanted) {
			bannerWanted = false;
			findViewById(android.R.id.content).postInvalidate();
		}
		if (yesButton) {
			findViewById(ViewIds.firstButton).performClick();
		} else {
			findViewById(ViewIds.secondButton).performClick();
		}
	}

	@Override
	public void setUndoShown(boolean shown) {
		setUndoVisible(shown ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * When the banner is wanted, any call hides it. When it is not, only a true selection shows it
	 * again.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (bannerWanted) {
			bannerWanted = false;
			refreshBanner();
		} else if (selected) {
			/* re-show banner */
			bannerWanted = true;
			refreshBanner();
		}

	}

	@Override
	public void onRefresh() {
		enterUndoMode();
	}

	/**
	 * Waits with no time limit for a running worker, then writes app_running as false.
	 */
	@Override
	protected void onPause() {
		if (worker != null && worker.isAlive()) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
		setAppRunning(false);
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		matchList = savedInstanceState.getParcelableArrayList("mMatchList");
		selectedMatch = savedInstanceState.getParcelable("m_aMatch");
	}

	@Override
	public void onResume() {
		super.onResume();
		setAppRunning(true);
		// The first resume skips a reload, because onCreate already requested the match. Later
		// resumes reload with a new session.
		if (!hasResumed) {
			AppUtils.log(LOGID, "onResume() first run after onCreate() m_mr: "
					+ (currentMatch != null ? currentMatch.toString() : "null"));
			hasResumed = true;
		} else {
			AppUtils.log(LOGID, "onResume() subsequent resume, reloading. m_mr: "
					+ (currentMatch != null ? currentMatch.toString() : "null"));

			reloadMatch();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("mMatchList", matchList);
		outState.putParcelable("m_aMatch", selectedMatch);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.apiClient.connect();
		AppIndex.AppIndexApi.start(apiClient, getViewAction());
	}

	@Override
	public void onStop() {
		// Unlike onPause, this waits at most 2 seconds for the worker.
		if (worker != null && worker.isAlive()) {
			try {
				worker.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
		super.onStop();
		AppIndex.AppIndexApi.end(apiClient, getViewAction());
		this.apiClient.disconnect();
	}

	private void scheduleHideBanner() {
		// Clearing the handler first means only the most recent show times out, 4 seconds later.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler.postDelayed(this::hideBanner, 4 * 1000);
	}

	private void showLoading() {
		findViewById(ViewIds.loadingIndicator).setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the first button's label and request, relabels the button with the undo string and
	 * shows it. It then sets canUndo, so that confirmAndSend sends the built move.
	 */
	private void enterUndoMode() {
		Button b = findViewById(ViewIds.firstButton);
		if (b != null) {
			CharSequence bt = b.getText();
			if (bt != null) {
				savedButtonText = String.valueOf(bt);
				savedRequest = firstMatchRequest;
			}
			b.setText(StringIds.undo);
			b.setVisibility(View.VISIBLE);
			b.postInvalidate();
		}
		canUndo = true;
	}

	/**
	 * apply writes the flag to the default preferences in the background.
	 */
	private void setAppRunning(boolean isRunning) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("app_running", isRunning);
		e.apply();
	}

	/**
	 * Shows a chat button when chat is possible, a message button when there is an opponent link,
	 * and the match info otherwise. A running match shows its length, with 0 meaning unlimited,
	 * plus any status toast and the opponent's board text. A finished match shows a summary
	 * instead. Undo state is then cleared, and the first two pending actions become the buttons.
	 */
	private void updateMatchView() {
		ArrayList pendingActions = currentMatch.getPendingActions();
		TextView mt = findViewById(ViewIds.matchText);
		TextView mi = findViewById(ViewIds.matchInfo);
		Button b4 = findViewById(ViewIds.chatButton);
		Button b0 = findViewById(ViewIds.firstButton);
		Button b1 = findViewById(ViewIds.secondButton);
		if (currentMatch.canChat) {
			b4.setVisibility(View.VISIBLE);
			mi.setVisibility(View.INVISIBLE);
			b4.setOnClickListener(v -> onChatClick(pendingActions, v));
		} else if (currentMatch.hasOpponentLink) {
			b4.setVisibility(View.VISIBLE);
			mi.setVisibility(View.INVISIBLE);
			b4.setOnClickListener(v -> onPmClick(this, v));
		} else {
			b4.setVisibility(View.INVISIBLE);
			mi.setVisibility(View.VISIBLE);
		}
		if (!currentMatch.scoreFound) {
			mt.setText("");
			if (currentMatch.matchLength == 0)
				mi.setText(StringIds.unlimitedMatch);
			else
				mi.setText(String.format(getString(StringIds.matchLengthFormat), currentMatch.matchLength));
			/* print out status message data */
			if (currentMatch != null && currentMatch.statusText != null) {
				final String statusText = currentMatch.statusText;
				Context context = getApplicationContext();
				if (context == null) {
					throw new AssertionError("Toast: Context is null.");
				}
				// The toast is posted to the UI thread with the application context.
				runOnUiThread(() -> {
					showToast(context, statusText);
				});
				if (currentMatch.boardText != null)
					showReplyDialog(
							currentMatch.opponentName + " says:" + "\n" + currentMatch.boardText,
							((MatchReader.PendingAction) pendingActions.get(0)).request);
			} else if (currentMatch.boardText != null) {
				showReplyDialog(currentMatch.opponentName + " says:" + "\n" + currentMatch.boardText,
						((MatchReader.PendingAction) pendingActions.get(0)).request);
			}
		} else {
			bannerWanted = false;
			String status;
			if (currentMatch.boardText != null)
				status = String.format(getString(StringIds.finishedWithChatFormat), selectedMatch.matchTitle,
						selectedMatch.round, selectedMatch.clock, currentMatch.opponentName, currentMatch.statusText,
						currentMatch.opponentName, currentMatch.boardText);
			else
				status = String.format(getString(StringIds.finishedFormat), selectedMatch.matchTitle,
						selectedMatch.round, selectedMatch.clock, currentMatch.opponentName, currentMatch.statusText);
			mt.setText(status);
		}
		refreshBanner();
		Button b2 = findViewById(ViewIds.undoButton);
		b2.setVisibility(View.INVISIBLE);
		savedButtonText = null;
		savedRequest = null;
		canUndo = false;
		buttonWasVisible = false;
		if (pendingActions.isEmpty()) {
			b0.setVisibility(View.INVISIBLE);
			b1.setVisibility(View.INVISIBLE);
			b0.setText(null);
			b1.setText(null);
			firstMatchRequest = null;
			secondMatchRequest = null;
		} else {
			b0.setText(((MatchReader.PendingAction) pendingActions.get(0)).label);
			firstMatchRequest = new RequestParams(((MatchReader.PendingAction) pendingActions.get(0)).request);
			b0.setVisibility(View.VISIBLE);
			b0.postInvalidate(0, 0, 200, 200);
			// Only the first two pending actions get buttons. Any further ones are ignored here.
			if (pendingActions.size() > 1) {
				b1.setText(((MatchReader.PendingAction) pendingActions.get(1)).label);
				secondMatchRequest = new RequestParams(((MatchReader.PendingAction) pendingActions.get(1)).request);
				b1.setVisibility(View.VISIBLE);
				b1.postInvalidate();
			} else
				b1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hiding undo in undo mode puts back the first button's saved label and request, or hides the
	 * button if it was hidden before, and then leaves undo mode. Outside undo mode it shows the
	 * button again only if this method hid it.
	 */
	private void setUndoVisible(int visible) {
		Button b0 = findViewById(ViewIds.firstButton);
		Button b4 = findViewById(ViewIds.undoButton);
		b4.setVisibility(visible);
		if (visible == View.INVISIBLE) {
			if (canUndo) {
				if (buttonWasVisible) {
					if (savedButtonText != null)
						b0.setText(savedButtonText);
					firstMatchRequest = savedRequest;
					b0.setVisibility(View.VISIBLE);
					buttonWasVisible = false;
				} else {
					b0.setVisibility(View.INVISIBLE);
				}
				canUndo = false;
			} else {
				if (buttonWasVisible) {
					b0.setVisibility(View.VISIBLE);
					buttonWasVisible = false;
				}
			}
		} else {
			if (visible == View.VISIBLE) {
				// Showing undo hides a visible first button and remembers that it was visible.
				if (!canUndo && b0.getVisibility() == View.VISIBLE) {
					b0.setVisibility(View.INVISIBLE);
					buttonWasVisible = true; // saved
				}
			}
		}
		findViewById(ViewIds.buttonPanel).postInvalidate();
	}

	private static void showToast(Context context, String text) {
		Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Reads ten colour strings from the array resource in a fixed order: grid, background, two
	 * point colours, player one, player zero, cube, cube text, hint, hint text. Any other length
	 * leaves every field 0 and pointColors null. parseColor throws on a malformed entry.
	 */
	private class BoardColors {
		final int themeResId;
		int[] pointColors;
		int gridColor;
		int backgroundColor;
		int player1Color;
		int player0Color;
		int cubeColor;
		int cubeTextColor;
		int hintColor;
		int hintTextColor;

		BoardColors(int themeResId) {
			this.themeResId = themeResId;
			// BoardColors is an inner class because it reads the enclosing activity's resources
			// here.
			String[] myColors = getResources().getStringArray(themeResId);
			if (myColors.length == 10) {
				pointColors = new int[2];
				gridColor = Color.parseColor(myColors[0]);
				backgroundColor = Color.parseColor(myColors[1]);
				pointColors[0] = Color.parseColor(myColors[2]);
				pointColors[1] = Color.parseColor(myColors[3]);
				player1Color = Color.parseColor(myColors[4]);
				player0Color = Color.parseColor(myColors[5]);
				cubeColor = Color.parseColor(myColors[6]);
				cubeTextColor = Color.parseColor(myColors[7]);
				hintColor = Color.parseColor(myColors[8]);
				hintTextColor = Color.parseColor(myColors[9]);
			}
		}
	}
}
