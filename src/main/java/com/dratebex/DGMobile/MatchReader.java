/*
 * Fetches one game page on a background thread and turns its HTML lines into match state: the
 * board, cube, dice, scores, pips and the actions the player can take next. run() fetches the
 * lines. splitPage() then sorts them into header lines and main-table board rows, reading the
 * score lines along the way. parsePendingActions() reads the header for the offered forms, and
 * parseBoard() reads the rows into point tallies. The steps share the reader's fields, so their
 * order matters: the colours, imageSet and greedyBearoff must be set before rows are tallied, and
 * the orientation before any point is named.
 */
package com.dratebex.DGMobile;

import app.dratebex.RequestParams;

import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The reader leaves all results in its public and package fields and tells the Handler when they
 * are ready. Its lists are never cleared, so each run adds to whatever an earlier run on the same
 * instance left.
 */
public class MatchReader implements Runnable {
	/**
	 * Row order of point names on a flipped board, indexed by the count of point images seen
	 * (0..23). It starts with the top row, 24 down to 13, then the bottom row, 1 up to 12.
	 */
	public static final String[] pointNamesFlipped = {"24", "23", "22", "21", "20", "19", "18", "17", "16", "15", "14", "13", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
	/**
	 * Row order for an unflipped board: the top row 13 up to 24, then the bottom row 12 down to 1,
	 * indexed the same way as pointNamesFlipped. Index 12 is point 12 here but point 1 on a
	 * flipped board.
	 */
	public static final String[] pointNamesNormal = {"13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1"};

	/**
	 * One action the page offers: a display label and the request that performs it. needsVerify
	 * starts false.
	 */
	public static class PendingAction {
		public PendingAction(String label, RequestParams req) {
			this.label = label;
			request = req;
			needsVerify = false;
		}
		public String label;
		public RequestParams request;
		public boolean needsVerify;
	}

	/**
	 * The field is static, so each constructor call replaces it for all instances, and run() uses
	 * the fetcher given to the newest reader.
	 */
	private static NetworkService fetcher = null;
	
	
	/**
	 * Raw page lines from the fetch; null until run() has fetched them.
	 */
	private ArrayList lines = null;
	
	public String opponentId = null;
	public boolean cubeOffered = false;
	/**
	 * Each verify flag stays true unless its branch in parsePendingActions looks for that checkbox
	 * and finds none.
	 */
	public boolean acceptVerify = true;
	public boolean declineVerify = true;
	public boolean doubleVerify = true;
	/**
	 * Set true only when a Double button is found next to Roll Dice; the Submit Forced Move case
	 * sets isForcedMove instead.
	 */
	public boolean forcedMove = false;
	/**
	 * Stays -1 until read, and 0 stands for an unlimited match. On the miniboard it comes from the
	 * score/length text instead.
	 */
	public int matchLength = -1;
	/**
	 * Maps a point name ("1" to "24", or a bar or tray name) to an Integer checker count.
	 * pointOwners maps the same keys to a colour letter, or null for an empty point.
	 */
	public final HashMap pointTallies = new HashMap();
	public final HashMap pointOwners = new HashMap();
	/**
	 * Arrow image names from the row after the 12th point, keyed by column index. The index starts
	 * at 12 once the match length has been read.
	 */
	public final SparseArray arrowImages = new SparseArray();
	/**
	 * Colour letters "b" or "y". Player one is the user, and the user's own score line sets both
	 * colours.
	 */
	public String playerOneColor = null;
	public String playerZeroColor = null;
	/**
	 * Scores stay -1 until read; splitPage checks for -1 so that only the first score line for
	 * each player is parsed.
	 */
	public int opponentScore = -1;
	public int playerScore = -1;
	public boolean hasPips = false;
	public String opponentPips = null;
	public String playerPips = null;
	/**
	 * A cube image reading "dr" or "drs" gives value 1 with isDoubleRoll set. cubeDirection ends
	 * as -1, 0 or 1, depending on where parseBoard finds the cube.
	 */
	int cubeValue = -1;
	boolean isDoubleRoll = false;
	boolean diceSwapped = false;
	int cubeDirection = -1;
	/**
	 * 0 when dice were shown before the COLSPAN=6 cell, 1 when they were not, and -1 when no such
	 * cell was seen.
	 */
	int turnIndicator = -1;
	boolean crawfordGame = false;
	
	/**
	 * At most two Integer die values, read from die images before the 13th point.
	 */
	final ArrayList dice = new ArrayList();
	
	/**
	 * Both come from the first movable checker link seen in greedy-bearoff mode; they stay null
	 * when there is no link.
	 */
	String pathPrefix = null;
	String matchId = null;

	/**
	 * Names of the points, and possibly "player1bar", whose images carry links while greedyBearoff
	 * is set.
	 */
	public final ArrayList movablePoints = new ArrayList();

	/**
	 * Image folder used in every SRC match: "1" by default, "3" on the miniboard page and "2" for
	 * the simple board style. splitPage sets it, so parseBoard must run after splitPage.
	 */
	private String imageSet = "1";
	private boolean miniBoard = false;
	boolean boardFlipped = false;
	
	boolean canReturnToTop = false;
	private String matchKey;
	public String opponentName;
	public String userName;
	/**
	 * splitPage fills both lists: boardRows gets the lines inside the main table and headerLines
	 * the lines outside it.
	 */
	private final ArrayList boardRows;
	private final ArrayList headerLines;
	private boolean noPlaysFound = false;
	/**
	 * Set only when parseBoard completes, or at once in headerOnly mode. A page with a final score
	 * never sets it.
	 */
	boolean parsed = false;
	boolean isForcedMove = false;
	/**
	 * Set on any page asking for a checker move, not only when the greedy button is present. It
	 * makes the tally methods collect movablePoints.
	 */
	boolean greedyBearoff = false;
	/**
	 * Set when the Score caption is found, which makes run() skip parseBoard.
	 */
	boolean scoreFound = false;
	private boolean serverSleeping = false;
	public String statusText = null;
	public String boardText = null;
	public boolean canChat = false;
	public boolean hasOpponentLink = false;
	
	private final ArrayList pendingActions;
	private final RequestParams request;
	/**
	 * When true, run() stops right after the fetch and parses nothing.
	 */
	private boolean headerOnly;
	private final Handler handler;
	
	/**
	 * Only stores its arguments and creates the lists; nothing is fetched until run(). A request
	 * whose name is null or empty is rejected at once with a RuntimeException.
	 */
	public MatchReader(NetworkService fetcher, Handler handler, RequestParams req,
			String matchKey, String userName, String opponentName, boolean headerOnly) {
		this.matchKey = matchKey;
		this.opponentName = opponentName;
		this.userName = userName;
		boardRows = new ArrayList();
		headerLines = new ArrayList();
		pendingActions = new ArrayList();
		this.fetcher = fetcher;
		request = req;
		this.headerOnly = headerOnly;
		this.handler = handler;
		if (req.name == null || req.name.length() == 0)
			throw new RuntimeException("MatchReader called with empty url!");
	}

	/**
	 * Fills pendingActions from the header lines by testing page markers in a fixed order. The
	 * first marker found decides the page state, and no later marker is tried. It also sets the
	 * status text and flags such as greedyBearoff and scoreFound, which run() and parseBoard read
	 * afterwards. It must follow splitPage, which fills headerLines.
	 */
	private ArrayList parsePendingActions() {
		// The board text and chat flag are read whatever page state follows.
		parseBoardText();

		String nextLine = AppUtils.findLine("<input type=submit value=Next name=submit>", headerLines);
		if (nextLine != null) {	// Parse out the next game link.
			String url = AppUtils.findAfter(headerLines, "<form method=get action=");
			RequestParams req = new RequestParams(url);
			// Form fields go into the request's headers map. Multi-word values such as "Roll+Dice"
			// use + for spaces.
			req.headers.put("submit", "Next");
			PendingAction pa = new PendingAction("Next", req);
			pendingActions.add(pa);

			// Pull out the score text.
			String scoreLine = AppUtils.findLine("<caption><u>Score</u></caption>", headerLines);
			if (scoreLine != null) {
				scoreFound = true;
				// Takes the text from index 4, past an opening tag of that length such as <h4>, up
				// to the first </h4>.
				statusText = scoreLine.substring(4, scoreLine.indexOf("</h4>"));
			} else {
				// Without a Score caption, a declined or accepted cube message supplies the
				// status. These cases leave scoreFound false, so the board is still parsed.
				scoreLine = AppUtils.findLine("declines the cube action.</h4>", headerLines);
				if (scoreLine != null) {
					statusText = scoreLine.substring(4, scoreLine.indexOf("</h4>"));
				} else {
					scoreLine = AppUtils.findLine("accepts the double.</h4>", headerLines);
					if (scoreLine != null)
						statusText = scoreLine.substring(4, scoreLine.indexOf("</h4>"));

				}
			}
		} else {
			nextLine = AppUtils.findLine("<input type=submit name=submit value=\"Roll Dice\">", headerLines);
			if (nextLine != null) {
				String url = AppUtils.findAfter(headerLines, "<form action=");
				RequestParams req = new RequestParams(url);
				req.headers.put("submit", "Roll+Dice");
				PendingAction pa = new PendingAction("Roll", req);
				pendingActions.add(pa);
				// Double is offered only on a roll page. Its URL comes from the same findAfter
				// lookup as Roll's.
				nextLine = AppUtils.findLine("<input type=submit name=submit value=\"Double\">", headerLines);
				if (nextLine != null) {
					url = AppUtils.findAfter(headerLines, "<form action=");
					req = new RequestParams(url);
					req.headers.put("submit", "Double");
					req.headers.put("verify", "Double");
					pa = new PendingAction("Double", req);
					pendingActions.add(pa);
					forcedMove = true;
					doubleVerify = AppUtils.findLine(" <input type=checkbox name=verify value=\"Double\"", headerLines) != null;
				}
			} else {
				nextLine = AppUtils.findLine("<h4>Please make a checker move.</h4>", headerLines);
				// The two board types word the move prompt differently. Since && binds tighter
				// than ||, each half pairs one board type with its own prompt.
				if (!miniBoard && nextLine != null || 
					miniBoard && AppUtils.findLine("Move checkers.<", headerLines) != null) {
					// Set before the greedy button is looked for, so it holds for every move page.
					greedyBearoff = true;
					nextLine = AppUtils.findLine("name=submit value=\"Submit Greedy Bearoff\">", headerLines);
					if (nextLine != null) {
						// Takes the text after "hidden name=move value=" up to the next ">"; for
						// "...value=abc>" this gives "abc".
						String moveValue = nextLine.split("hidden name=move value=")[1];
						moveValue = moveValue.split(">")[0];
						String url = AppUtils.findAfter(headerLines, "<form method=get action=");
						RequestParams req = new RequestParams(url);
						req.headers.put("move", moveValue);
						req.headers.put("submit", "Submit+Greedy+Bearoff");
						PendingAction pa = new PendingAction("Submit Greedy Bearoff", req);
						pendingActions.add(pa);
					}
				} else {
					nextLine = AppUtils.findLine("<input type=submit name=submit value=\"Submit Forced Move\">", headerLines);
					if (nextLine != null) {
						String url = AppUtils.findAfter(headerLines, "<form action=");
						RequestParams req = new RequestParams(url);
						req.headers.put("submit", "Submit+Forced+Move");
						PendingAction pa = new PendingAction("Submit Forced Move", req);
						isForcedMove = true;
						pendingActions.add(pa);
					} else {
						nextLine = AppUtils.findLine("<input type=submit name=submit value=\"Next Game\">", headerLines);
						if (nextLine != null) {
							String url = AppUtils.findAfter(headerLines, "<form method=post action=");
							// Both actions get equal requests: commit=1 and submit=To+Top, sent to
							// the same URL.
							RequestParams req = new RequestParams(url, true);
							req.headers.put("commit", "1");
							req.headers.put("submit", "To+Top");
							PendingAction pa = new PendingAction("Next Game", req);
							pendingActions.add(pa);
							
							req = new RequestParams(url, true);
							req.headers.put("commit", "1");
							req.headers.put("submit", "To+Top");
							pa = new PendingAction("To Top", req);
							pendingActions.add(pa);
							
							canReturnToTop = true;

							// Setting scoreFound here also makes run() skip parseBoard.
							String scoreLine = AppUtils.findLine("<caption><u>Score</u></caption>", headerLines);
							if (scoreLine != null) {
								scoreFound = true;
								statusText = scoreLine.substring(4, scoreLine.indexOf("</h4>"));
							}
						} else {
							nextLine = AppUtils.findLine("<input type=submit name=submit value=\"To Top\"></form>", headerLines);
							if (nextLine != null) {
								String url = AppUtils.findAfter(headerLines, "<form method=post action=");
								RequestParams req = new RequestParams(url, true);
								req.headers.put("commit", "1");
								req.headers.put("submit", "To+Top");
								PendingAction pa = new PendingAction("To Top", req);
								pendingActions.add(pa);
								canReturnToTop = true;
							} else {
								nextLine = AppUtils.findLine("has doubled.</h4>", headerLines);
								// A beaver follows the same path as a double; only the Accept
								// request and the status text differ.
								if (nextLine != null || AppUtils.findLine("has beavered!</h4>", headerLines) != null) {
									// Checked again because nextLine only covers the doubled
									// message.
									boolean isBeaver = AppUtils.findLine("has beavered!</h4>", headerLines) != null;
									String url = AppUtils.findAfter(headerLines, "<form action=");
									RequestParams req = new RequestParams(url);
									// Accepting a beaver sends Accept+Beaver with no verify field,
									// while a plain accept also sends verify=Accept.
									if (isBeaver) {
										req.headers.put("submit", "Accept+Beaver");
									} else {
										req.headers.put("submit", "Accept");
										req.headers.put("verify", "Accept");
									}
									PendingAction pa = new PendingAction("Accept", req);
									pendingActions.add(pa);
									// This is the same lookup as for Accept, so Decline goes to
									// the same URL.
									url = AppUtils.findAfter(headerLines, "<form action=");
									req = new RequestParams(url);
									req.headers.put("submit", "Decline");
									req.headers.put("verify", "Decline");
									pa = new PendingAction("Decline", req);
									pendingActions.add(pa);

									cubeOffered = true;
									if (isBeaver)
										statusText = opponentName + " has beavered!";
									else
										statusText = opponentName + " has doubled.";
									// Each flag is true only when its checkbox line appears on the
									// page.
									acceptVerify = AppUtils.findLine(" <input type=checkbox name=verify value=\"Accept\"", headerLines) != null;
									declineVerify = AppUtils.findLine(" <input type=checkbox name=verify value=\"Decline\"", headerLines) != null;
								} else {
									// Look for a "Next Game" italicized link.
									nextLine = AppUtils.findLine("<A HREF=/bg/nextgame><i>Next Game", headerLines);
									if (nextLine != null) {
										AppUtils.log("matchreader", "Found \"Next Game\" italicized link.");
										// This action requests /bg/top directly instead of a URL
										// taken from the page.
										RequestParams req = new RequestParams("/bg/top");
										PendingAction pa = new PendingAction("To Top", req);
										pendingActions.add(pa);
										canReturnToTop = true;
									} else {
										nextLine = AppUtils.findLine("DrateBex is sleeping -- SHH!!", headerLines);
										if (nextLine != null) {
											AppUtils.log("matchreader", "DrateBex is sleeping - Backups!");
											canReturnToTop = true;
											// With noPlaysFound and canReturnToTop set and no
											// action added, the only move left to the caller is
											// back to the top page.
											noPlaysFound = true;
											serverSleeping = true;
											statusText = "DrateBex.com server is sleeping, please try again later.";
										} else {
											AppUtils.log("matchreader", "No plays found in getMatchPendingActions()");
											canReturnToTop = true;
											noPlaysFound = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return pendingActions;
	}
	/**
	 * Sets boardFlipped, which decides how point images map to point numbers and which tray is
	 * which, so parseBoard calls it before reading any tally. The full board reads the orientation
	 * from the first point label. The miniboard infers it from the layout and throws when it
	 * cannot.
	 */
	private void detectBoardOrientation() {
		if (miniBoard) {
			// In miniboard mode the orientation follows from where the bearoff tray
			// or the cube shows up relative to the points, the 12th point row,
			// the bar and the bearoff trays.
			int numberPointsPassed = 0;
			boolean passedTwelfthPoint = false;
			boolean passedBar = false;
			boolean passedEldestBearoff = false;
			// The first pass tracks, in page order, the points seen, the end of the 12th point's
			// row, the bar spacer and the end of the row after the bar. The first tray or cube
			// image decides and returns. Worked case: a tray before any point opens the top row,
			// so the board is flipped.
			for (Iterator itr = boardRows.iterator(); itr.hasNext();) {
				String line = (String)itr.next();
				if (line.contains("SRC=/images/" + imageSet + "/pt_")) {
					++numberPointsPassed;
				} else if (numberPointsPassed == 12 && !passedTwelfthPoint && line.startsWith("</TR>")) {
					passedTwelfthPoint = true;
				} else if (passedBar && !passedEldestBearoff && line.startsWith("</TR>")) {
					passedEldestBearoff = true;
				} else if (line.contains("trans17.gif")) {
					passedBar = true;
					continue;
				} else if (line.contains("SRC=/images/" + imageSet + "/off")) {
					if (numberPointsPassed < 1)	// We are at the start of this row.
						boardFlipped = true;
					else if (numberPointsPassed >= 24)
						boardFlipped = false;
					else if (numberPointsPassed == 12 && !passedTwelfthPoint)
						boardFlipped = false;
					else if (numberPointsPassed == 12 && passedEldestBearoff)
						boardFlipped = true;
					else
						throw new RuntimeException("Couldn't determine board orientation in mini-board mode.");
					return;
				} else if (line.contains("SRC=/images/" + imageSet + "/cube")) {
					// At each matching spot the cube gives the opposite orientation to the tray.
					// Two extra regions lie between the 12th point row and the bearoff trays.
					if (numberPointsPassed < 1)	// We are at the start of this row.
						boardFlipped = false;
					else if (numberPointsPassed >= 24)
						boardFlipped = true;
					else if (numberPointsPassed == 12 && !passedTwelfthPoint)
						boardFlipped = true;
					else if (passedTwelfthPoint && !passedBar)
						boardFlipped = false;	// The row between the 12 point and the bar.
					else if (passedBar && !passedEldestBearoff)
						boardFlipped = true;	// The 12 point row between bar and bearoff trays.
					else if (numberPointsPassed == 12 && passedEldestBearoff)
						boardFlipped = false;	// To our cube action row, or game score row.
					else
						throw new RuntimeException("Couldn't place this cube in a region.");
					return;
				}
			}
			// Neither tray nor cube placed the board: check what follows the 12th point row.
			numberPointsPassed = 0;
			passedTwelfthPoint = false;
			// The second pass starts only after the 12th point row: a bar spacer means flipped,
			// and a COLSPAN=6 cell or a die image means unflipped.
			for (Iterator itr = boardRows.iterator(); itr.hasNext();) {
				String line = (String)itr.next();
				if (line.contains("SRC=/images/" + imageSet + "/pt_")) {
					++numberPointsPassed;
				} else if (numberPointsPassed == 12 && !passedTwelfthPoint && line.startsWith("</TR>")) {
					passedTwelfthPoint = true;
				} else if (passedTwelfthPoint && line.contains("trans17.gif")) {
					boardFlipped = true;
					return;
				} else if (passedTwelfthPoint && (line.contains("COLSPAN=6") || line.contains("SRC=/images/" + imageSet + "/die_"))) {
					boardFlipped = false;
					return;
				}
			}
			throw new RuntimeException("Unable to determine board orientation: mini style.");
		} else {	// Full board.
			// The first row starting with the label 24 or 13 decides. If neither appears,
			// boardFlipped keeps its earlier value.
			for (Iterator itr = boardRows.iterator(); itr.hasNext();) {
				String line = (String) itr.next();
				if (line.startsWith("<TD ALIGN=CENTER>24</TD>")) {
					boardFlipped = true;
					break;
				} else if (line.startsWith("<TD ALIGN=CENTER>13</TD>")) {
					boardFlipped = false;
					break;
				}
			}
		}
	}

	/**
	 * Maps a point name to its number from the user's side: "player1bar" gives 25, "player1tray"
	 * gives 0 and "7" gives 7. The opponent's bar or tray, or null, throws; any other non-numeric
	 * name makes parseInt throw NumberFormatException.
	 */
	public static int parsePointIndex(String pointName) {
		if (pointName == null || pointName.equals("player0bar") || 
			pointName.equals("player0tray")) {
			// parsePointIndex called at an opponent's point.
			throw new RuntimeException("getPointIndexFromString at an opp's point.");
		} else if (pointName.equals("player1bar")) {
			return 25;
		} else if (pointName.equals("player1tray")) {
			return 0;
		} else {
			return Integer.parseInt(pointName);
		}
	}

	/**
	 * The inverse of parsePointIndex on the user's side: 25 gives "player1bar", 0 gives
	 * "player1tray" and 7 gives "7". Any other number just becomes its digits.
	 */
	public static String pointToString(int point) {
		if (point == 25)
			return "player1bar";
		else if (point == 0)
			return "player1tray";
		else
			return String.valueOf(point);
	}
	
	/**
	 * Compares exactly against all four bar and tray names; a null point throws
	 * NullPointerException.
	 */
	public static boolean isBarOrTray(String point) {
		return point.compareTo("player1bar") == 0 ||
				point.compareTo("player0bar") == 0 ||
				point.compareTo("player1tray") == 0 ||
				point.compareTo("player0tray") == 0;
	}
	
	/**
	 * Collects the lines from <PRE> up to the first line starting with </PRE> into boardText,
	 * using Html.fromHtml to turn markup into text. boardText stays null when there is no <PRE>.
	 * canChat is only ever set to true, never reset.
	 */
	private void parseBoardText() {
		int start_i;
		StringBuilder boardBuf = new StringBuilder();
		boolean parsingBoardText = false;
		for (Iterator itr = headerLines.iterator(); itr.hasNext();) {
			String line = (String)itr.next();
			if (!parsingBoardText) {
				start_i = line.indexOf("<PRE>");
				if (start_i == -1)
					continue;
				// The 5 skips the <PRE> tag itself; any text after it on the same line is kept.
				boardBuf.append(Html.fromHtml(line.substring(start_i + 5)));
				parsingBoardText = true;
			} else {
				if (line.startsWith("</PRE>"))
					break;
				boardBuf.append("\n");
				boardBuf.append(Html.fromHtml(line));
			}
		}
		if (parsingBoardText)
			boardText = boardBuf.toString();
		
		// Do some other header line-meddling that has nothing to do with the board...
		
		// Are we free to chat?
		if (AppUtils.findLine("<b>You may chat with <i>", headerLines) != null)
			canChat = true;
	}
	
	/**
	 * Reads board rows into tallies, cube, dice, turn, match length and arrows. tallyPoint counts
	 * the point images seen so far and places everything else: bars after 6 or 18 points, trays
	 * after 12 or 24, the cube at 0, 12 or 24. It needs splitPage's colours and imageSet and
	 * parsePendingActions' greedyBearoff.
	 */
	private void parseBoard() {
		detectBoardOrientation();
		boolean tallyPoints = false;
		int tallyPoint = 0;
		boolean dicePresented = false;
		boolean rowStarted = false;	// Set once the cube has been read.
		int arrowIndex = 0;
		for (Iterator itr = boardRows.iterator(); itr.hasNext();) {
			String line = (String) itr.next();
			// Every row is skipped until the first point image, cube image or flipped-board tray
			// image.
			if (!tallyPoints) {
				if (line.contains("SRC=/images/" + imageSet + "/pt_")) {	// Get the point count
					parsePointTally(line, tallyPoint);
					tallyPoint++;
					tallyPoints = true;
				} else if (line.contains("SRC=/images/" + imageSet + "/cube")) {	// Cube
					int i = line.indexOf("ALT=") + 4;
					int endI = line.indexOf(">", i);
					String altVal = AppUtils.unescape(line.substring(i, endI));
					// An ALT value starting with c loses its first four characters before being
					// read.
					if (altVal.charAt(0) == 'c')
						altVal = altVal.substring(4);
					// With no pattern characters in them, these matches calls test exact equality.
					if (altVal.matches("drs") || altVal.matches("dr")) {
						cubeValue = 1;
						isDoubleRoll = true;
					} else {
						cubeValue = Integer.parseInt(altVal);
					}
					cubeDirection = 0;	// Probably just been turned, so nobody owns it.
					tallyPoints = true;
					rowStarted = true;
				} else if (boardFlipped && line.contains("SRC=/images/" + imageSet + "/off")) {
					parseTrayTally(line, tallyPoint);
					tallyPoints = true;
				}
			} else {
				if (line.contains("SRC=/images/" + imageSet + "/pt_")) {	// Get the point count
					parsePointTally(line, tallyPoint);
					tallyPoint++;
				} else if ((tallyPoint == 6 || tallyPoint == 18) && line.contains("SRC=/images/" + imageSet + "/bar")) {	// Bars.
					parseBarTally(line, tallyPoint);
				} else if ((tallyPoint == 12 || tallyPoint == 24) && line.contains("SRC=/images/" + imageSet + "/off")) {	// Trays
					parseTrayTally(line, tallyPoint);
				} else if (!rowStarted && (tallyPoint == 0 || tallyPoint == 12 || tallyPoint == 24) && line.contains("SRC=/images/" + imageSet + "/cube")) {	// Cube
					int i = line.indexOf("ALT=") + 4;
					int endI = line.indexOf(">", i);
					String altVal = AppUtils.unescape(line.substring(i, endI));
					if (altVal.charAt(0) == 'c')
						altVal = altVal.substring(4);
					if (altVal.matches("drs") || altVal.matches("dr")) {
						cubeValue = 1;
						isDoubleRoll = true;
					} else {
						cubeValue = Integer.parseInt(altVal);
					}
					// Worked case, unflipped: ALT "4" after 12 points gives cubeValue 4, and since
					// 12 > 2, cubeDirection becomes 1. A cube of value 1 with no double roll
					// leaves cubeDirection unchanged.
					if ((cubeValue > 1 || isDoubleRoll) && boardFlipped) {
						if (tallyPoint == 24)
							cubeDirection = 1;
						else if (isDoubleRoll && tallyPoint == 12) {
							if (line.contains("VALIGN=middle"))
								cubeDirection = -1;
							else
								cubeDirection = 0;
						} else {
							cubeDirection = 0;
						}
					} else if (cubeValue > 1 && tallyPoint > 2) {
						cubeDirection = 1;
					} else if (isDoubleRoll && tallyPoint == 12) {
						if (altVal.matches("drs"))
							cubeDirection = 1;
						else
							cubeDirection = -1;
					} else if (isDoubleRoll) {
						cubeDirection = 0;
					}
					rowStarted = true;
				} else if (dice.size() < 2 && tallyPoint < 13 && line.contains("SRC=/images/" + imageSet + "/die")) {
					int i = line.indexOf("ALT=") + 4;
					int endI = line.indexOf(">", i);
					String altVal = AppUtils.unescape(line.substring(i, endI));
					dice.add(Integer.valueOf(altVal));
					dicePresented = true;
				} else if (line.contains("COLSPAN=6")) {
					// This cell reads 0 if any die image came before it.
					turnIndicator = dicePresented ? 0 : 1;
				} else if (matchLength == -1 && line.contains("Point Match</TD>")) {
					// The match length is the number after "middle>", up to the next blank.
					int i = line.indexOf("VALIGN=middle>") + 14;
					// For "VALIGN=middle>7 Point Match</TD>", the 14 skipped characters are
					// VALIGN=middle>, and the text up to the space gives 7.
					int endI = line.indexOf(" ", i);
					matchLength = Integer.parseInt(line.substring(i, endI));
					// Arrow columns are numbered from 12 once the match length is known.
					arrowIndex = 12;
				} else if (matchLength == -1 && line.contains("middle>Unlimited Match</TD>")) {
					matchLength = 0;
					arrowIndex = 12;
				} else if (tallyPoint == 12 && line.contains("<TD>&nbsp;</TD>")) {
					arrowIndex++;
				} else if (tallyPoint == 12 && line.contains("SRC=/images/" + imageSet + "/arrow")) {	//  Pick up clues about who is black and who is white
					// With a one-character imageSet, the 20 skipped characters cover
					// SRC=/images/N/arrow plus one more; the stored name runs up to .gif.
					int i = line.indexOf("SRC=") + 20;
					int endI = line.indexOf(".gif", i);
					arrowImages.put(arrowIndex, line.substring(i, endI));
					arrowIndex++;
				}
			}
		}
		//Insure default empty values for the pointTallies hash, in Python-like defaultdict style.
		String[] blankPoints = {"player0bar", "player1bar", "player0tray", "player1tray"};
		// Only the four bar and tray keys get defaults; a point missing from the page still has no
		// entry.
		for (int i = 0; i < blankPoints.length; i++) {
			if (!pointTallies.containsKey(blankPoints[i])) {
				pointTallies.put(blankPoints[i], 0);
				pointOwners.put(blankPoints[i], null);
			}
		}
	}

	/**
	 * Reads one player's score, and the pips when shown; playerScoreLine chooses between the
	 * user's fields and the opponent's. hasPips is reset on every call, so it reflects the last
	 * line read. On the miniboard it also sets matchLength. Missing markers make substring or
	 * parseInt throw, and run() catches that.
	 */
	private void parseScoreLine(boolean playerScoreLine, String line) {
		String scoreText, pipText;
		String lineQualifier = "";
		int scoreEndIndex, startIndex;
		if (miniBoard) {	// Miniboard.
			int endIndex, numberStartIndex;
			hasPips = false;
			endIndex = line.indexOf("<B>");
			startIndex = line.indexOf("<TD COLSPAN=15>");
			// 15 is the length of "<TD COLSPAN=15>". Pips are read only when the span before <B>
			// is longer than five characters and contains pip; the count runs up to the first
			// space.
			startIndex += 15;
			if (startIndex + 5 < endIndex &&
				line.substring(startIndex, endIndex).contains("pip")) {
				hasPips = true;
				numberStartIndex = startIndex;
				startIndex = line.indexOf(" ", startIndex);
				pipText = line.substring(numberStartIndex, startIndex);
			} else
				pipText = "";
			startIndex = line.indexOf("score: ");
			// 7 skips "score: ", and the score runs up to the "/" before the match length.
			numberStartIndex = startIndex + 7;
			startIndex = line.indexOf("/", numberStartIndex);
			scoreText = line.substring(numberStartIndex, startIndex);
		} else {	// Full-size board.
			if (!line.contains("pips<BR>score")) {
				// Pips are probably turned off.
				hasPips = false;
				pipText = "";
			} else {
				hasPips = true;
				if (line.contains("A HREF=")) {
					// 19 and 15 are the lengths of the closing tag runs with and without a link;
					// the pip count runs up to the next space.
					startIndex = line.indexOf("</B></FONT></A><BR>");
					startIndex += 19;
				} else {
					startIndex = line.indexOf("</B></FONT><BR>");
					startIndex += 15;
				}
				scoreEndIndex = line.indexOf(" ", startIndex);
				pipText = line.substring(startIndex, scoreEndIndex);
			}
			
			// Now the score calculation.
			startIndex = line.indexOf("score: <B>") + 10;
			scoreEndIndex = line.indexOf("<", startIndex);
			scoreText = line.substring(startIndex, scoreEndIndex);
		}
		
		// The miniboard shows the score as score/length, so the match length is read from it.
		// An asterisk on the score marks the Crawford game.
		if (miniBoard) {
			AppUtils.log("miniboard", "score parse line: " + line);
			if (scoreText.endsWith("*")) {
				crawfordGame = true;
				scoreText = scoreText.substring(0, scoreText.length() - 1);
				lineQualifier = "\\*";
			}
			matchLength = Integer.parseInt(line.split("score: " + scoreText + lineQualifier + "/")[1].split("<")[0]);
		}
		// Full-board scores get the same asterisk check; on the miniboard the asterisk was already
		// removed.
		if (scoreText.endsWith("*")) {
			crawfordGame = true;
			scoreText = scoreText.substring(0, scoreText.length() - 1);
		}
		
		if (playerScoreLine) {
			playerScore = Integer.parseInt(scoreText);
			if (hasPips)
				playerPips = pipText;
		} else {
			opponentScore = Integer.parseInt(scoreText);
			if (hasPips)
				opponentPips = pipText;
		}
	}
	
	/**
	 * Puts lines outside the main table into headerLines and lines inside it into boardRows. Each
	 * <TABLE line and the closing </TABLE> line are left out. Lines after the table go back to
	 * headerLines, and the next <TABLE line ends the scan. On the way it detects the miniboard
	 * page, the opponent id and both score lines.
	 */
	private void splitPage() {
		int lineIndex = -1;
		boolean foundMainTable = false, foundTableEnd = false;
		for (Iterator itr = lines.iterator(); itr.hasNext();) {
			String line = (String) itr.next();
			++lineIndex;
			if (!foundMainTable) {
				if (line.startsWith("<TABLE")) {
					if (foundTableEnd)
						break;	// Done with the main table, everything has been parsed out.
					foundMainTable = true;
				} else {
					// A viewport meta tag within the first five lines marks the miniboard page.
					if (lineIndex < 5 && line.startsWith("<META NAME=\"viewport\"")) {
						imageSet = "3";
						miniBoard = true;
					} else {
						if (line.contains(opponentName + "</a></b><td>")) {	// Get opp id.
							// "/bg/user/" is 9 characters. "...HREF=/bg/user/4711>bob</a></b><td>"
							// with opponentName "bob" gives "4711".
							opponentId = line.substring(line.indexOf("/bg/user/") + 9, line.indexOf(">" + opponentName));
							hasOpponentLink = true;
						}
					}
					headerLines.add(line);
				}
			} else {
				if (line.startsWith("</TABLE>")) {
					foundTableEnd = true;
					foundMainTable = false;
				} else {
					// Score lines are parsed and still kept in boardRows.
					if (opponentScore == -1 && line.contains("<B>" + opponentName + "</B>")) {
						parseScoreLine(false, line);
						boardRows.add(line);
					} else if (playerScore == -1 && line.contains("<B>" + userName + "</B>")) {
						parseScoreLine(true, line);
						// Colours come only from the user's line and may switch imageSet, so this
						// must happen before parseBoard matches any image.
						detectCheckerColors(line);
						boardRows.add(line);
					} else {
						boardRows.add(line);
					}
				}
			}
		}
	}

	/**
	 * Only the player's own score line is checked. The two simple-style colours also switch imageSet
	 * to "2". Any other colour throws.
	 */
	private void detectCheckerColors(String line) {
		if (line != null && line.contains("BGCOLOR=#9999FF")) {	// I'm black.
			playerOneColor = "b";
			playerZeroColor = "y";
		} else if (line != null && line.contains("BGCOLOR=#FFFF66")) {	// I'm yellow.
			playerOneColor = "y";
			playerZeroColor = "b";
		} else if (line != null && line.contains("BGCOLOR=#3399CC")) {	// I'm black, simple board style.
			imageSet = "2";
			playerOneColor = "b";
			playerZeroColor = "y";
		} else if (line != null && line.contains("BGCOLOR=#FFFFFF")) {	// I'm yellow, simple board style.
			imageSet = "2";
			playerOneColor = "y";
			playerZeroColor = "b";
		} else {
			throw new RuntimeException("Couldn't determine checker ownership.");
		}
	}

	/**
	 * After 6 points, the whole ALT value is the opponent's bar count. After 18 points, the user's
	 * count follows one leading character. Any other position throws. In greedy mode a linked user
	 * bar is movable, and the first link seen sets pathPrefix and matchId.
	 */
	private void parseBarTally(String line, int tallyPoint) {
		int i = line.indexOf("ALT=") + 4;
		int endI = line.indexOf(">", i);
		String tallyStr = AppUtils.unescape(line.substring(i, endI));
		if (tallyPoint == 6) {
			pointTallies.put("player0bar", Integer.valueOf(tallyStr));
			pointOwners.put("player0bar", playerZeroColor);
		} else if (tallyPoint == 18) {
			pointTallies.put("player1bar", Integer.valueOf(tallyStr.substring(1)));
			pointOwners.put("player1bar", playerOneColor);
			if (greedyBearoff && line.contains("A HREF=")) {
				movablePoints.add("player1bar");
				if (matchId == null) {
					int startIndex, endIndex;
					// This skips 7 characters for "A HREF=" plus 9 more. pathPrefix runs to the
					// next "/", and matchId from there to "?".
					startIndex = line.indexOf("A HREF=") + 16;
					endIndex = line.indexOf("/", startIndex);
					pathPrefix = line.substring(startIndex, endIndex);
					startIndex = endIndex + 1;
					endIndex = line.indexOf("?", startIndex);
					matchId = line.substring(startIndex, endIndex);
				}
			}
		} else {
			throw new RuntimeException("Untimely bar point tally.");
		}
	}
	/**
	 * On a flipped board the opponent's tray comes at 0 points and the user's at 12; on an
	 * unflipped board at 12 and 24. Other positions record nothing. The ALT values of all images
	 * on the line are summed, so ALTs 5 and 3 give 8. The user's values each drop one leading
	 * character first.
	 */
	private void parseTrayTally(String line, int tallyPoint) {
		boolean getP0TrayCount = (boardFlipped && tallyPoint == 0) || (!boardFlipped && tallyPoint == 12);
		boolean getP1TrayCount = (boardFlipped && tallyPoint == 12) || (!boardFlipped && tallyPoint == 24);
		int count = 0;
		if (getP0TrayCount) {
			boolean discardingFront = true;
			String[] fragments = line.split("ALT=");
			for (String fragment : fragments) {
				// The text before the first ALT= holds no count.
				if (discardingFront) {
					discardingFront = false;
					continue;
				}
				count += Integer.parseInt(AppUtils.unescape(fragment.substring(0, fragment.indexOf(">"))));
			}
			pointTallies.put("player0tray", count);
			pointOwners.put("player0tray", playerZeroColor);
		} else if (getP1TrayCount) {
			boolean discardingFront = true;
			String[] fragments = line.split("ALT=");
			for (String fragment : fragments) {
				if (discardingFront) {
					discardingFront = false;
					continue;
				}
				fragment = AppUtils.unescape(fragment.substring(0, fragment.indexOf(">")));
				count += Integer.parseInt(fragment.substring(1));
			}
			pointTallies.put("player1tray", count);
			pointOwners.put("player1tray", playerOneColor);
		}
	}
	/**
	 * Records one point's count and owner. An ALT of "_" is an empty point; otherwise the first
	 * character is the owner letter and the rest the count, so "b3" gives owner "b" and 3. On
	 * failure the values are logged and the error is rethrown.
	 */
	private void parsePointTally(String line, int tallyPoint) {
		String[] pointNames = null;
		// A flipped board reads its rows with pointNamesFlipped, an unflipped one with
		// pointNamesNormal. tallyPoint counts point images in page order and indexes these
		// arrays, so it must stay within 0..23.
		if (boardFlipped)
			pointNames = pointNamesFlipped;
		else
			pointNames = pointNamesNormal;

		int i = line.indexOf("ALT=") + 4;
		int endI = line.indexOf(">", i);
		String altVal = AppUtils.unescape(line.substring(i, endI));
		if (altVal.equals("_")) {
			pointTallies.put(pointNames[tallyPoint], Integer.valueOf(0));
			pointOwners.put(pointNames[tallyPoint], null);
		} else {
			try {
				pointTallies.put(pointNames[tallyPoint], Integer.valueOf(altVal.substring(1)));
				pointOwners.put(pointNames[tallyPoint], altVal.substring(0, 1));
				// In greedy mode a point whose cell opens with a link is movable. The first such
				// link sets pathPrefix and matchId, skipping 17 characters here against 16 in
				// parseBarTally.
				if (greedyBearoff && line.startsWith("<TD><A HREF=")) {
					movablePoints.add(pointNames[tallyPoint]);
					if (matchId == null) {
						int startIndex, endIndex;
						startIndex = line.indexOf("A HREF=") + 17;
						endIndex = line.indexOf("/", startIndex);
						pathPrefix = line.substring(startIndex, endIndex);
						startIndex = endIndex + 1;
						endIndex = line.indexOf("?", startIndex);
						matchId = line.substring(startIndex, endIndex);
					}
				}
			} catch (Throwable e) {
				AppUtils.log("matchreader", "boardPointsTallied: " + tallyPoint);
				AppUtils.log("matchreader", "altVal: " + altVal);
				AppUtils.log("matchreader", "altVal[1:]: " + altVal.substring(1));
				throw e;
			}
		}
	}
	
	/**
	 * True only with exactly two dice of equal value, compared with Integer equals.
	 */
	public boolean hasDoubleDice() {
		return dice.size() == 2 && dice.get(0).equals(dice.get(1));
	}

	/**
	 * Returns the list itself, which stays empty until parsePendingActions has run.
	 */
	public ArrayList getPendingActions() {
		return pendingActions;
	}

	/**
	 * Sends exactly one message: 1 when the fetch throws or returns nothing, 0 otherwise. A 0 is
	 * still sent when the page can't be parsed, so callers must check parsed.
	 */
	@Override
	public void run() {
		try {
			// This call blocks the thread running this method. Any exception is logged and
			// reported as message 1.
			lines = fetcher.fetch(request);
		} catch (Exception e) {
			lines = null;
			e.printStackTrace();
			handler.sendEmptyMessage(1);
			return;
		}
		// An empty page counts as a failed fetch.
		if (lines == null || lines.size() == 0) {
			handler.sendEmptyMessage(1);
			return;
		}
		if (headerOnly) {
			parsed = true;
			handler.sendEmptyMessage(0);
			return;
		}
		try {
			// splitPage must come first, since it fills the line lists and sets imageSet and the
			// colours that the later steps read.
			splitPage();

			parsePendingActions();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return;
		}

		// The board is only parsed when no final score was found.
		if (!scoreFound) {
			// A parseBoard exception is only logged, so parsed stays false.
			try {
				parseBoard();
				parsed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This line is reached after a parseBoard exception too, so a 0 alone does not mean the
		// board was read.
		handler.sendEmptyMessage(0);
	}
}
