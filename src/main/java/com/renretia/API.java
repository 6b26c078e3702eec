package com.renretia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The class used for managing interactions with the server.
 */
class API {

	/**
	 * Status codes returned by the server in each request; any other value falls through the
	 * switch statements below without an exception.
	 */
	private final static int STATUS_OK = 0;
	private final static int STATUS_ERROR = 1;
	private final static int STATUS_NOT_LOGGED_IN = 2;
	private final static int STATUS_NO_HINTS_LEFT = 3;
	
	/**
	 * Create a guest account and fill in all necessary fields of the
	 * application state.
	 */
	public static void createTemporaryAccount() throws APIException {
		
		String distanceUnit;
		// Country code of the default locale, used only to pick the starting distance unit for the
		// guest account.
		String language = Locale.getDefault().getCountry().trim();
		
		// These three country codes get miles; every other code, including an empty one, gets
		// kilometres.
		if (language.equals("US") || language.equals("LR") || language.equals("MM")) {
			distanceUnit = "mi";
		} else {
			distanceUnit = "km";
		}
		
		RequestCreateTemporaryAccount request = new RequestCreateTemporaryAccount(distanceUnit);
		try {
			request.execute();
		} catch (APIException e) {
			// A transport failure is rethrown with a localized prefix, so callers always see the
			// prefix followed by the underlying message.
			throw new APIException(Language.get(R.string.api_create_temporary_account_error) + e.getMessage());
		}
		
		// Only OK and ERROR are handled here; any other status returns silently without storing a
		// session key.
		switch (request.getStatus()) {
		
		case STATUS_OK:
			
		    //Memory saving
		    Settings.setSavedSessionKey(request.getSessionKey());
			// The session key is stored both in persistent settings and in memory before saving,
			// so later requests and the next launch use the same key.
			Player.setSessionKey(request.getSessionKey());
			Settings.save();

			// Length limits come from the server, so input checks elsewhere follow whatever the
			// server currently allows.
			Player.setMinNameLength(request.getMinNameLength());
			Player.setMaxNameLength(request.getMaxNameLength());
			Player.setMinEmailLength(request.getMinEmailLength());
			Player.setMaxEmailLength(request.getMaxEmailLength());
			Player.setMinPasswordLength(request.getMinPasswordLength());
			Player.setMaxPasswordLength(request.getMaxPasswordLength());
			
			//Updates settings in server
			try {
				// The registration token is sent after the session key is set, because
				// updateSettings reads the key from Player; failures are ignored so account
				// creation still succeeds.
				updateSettings(Settings.getFCMToken(), null, null, null, null, null, null, null, false);
			} catch (Exception e) {}
			
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_create_temporary_account_error) + request.getErrorMsg());
		}
	}
	
	/**
	 * Log the user into the application with his username and password.
	 */
	public static void logIn(String username, String password) throws APIException {
		
		RequestLogIn request = new RequestLogIn(username, password);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_log_in_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			
			//Memory saving
		    Settings.setSavedSessionKey(request.getSessionKey());
			Player.setSessionKey(request.getSessionKey());
			// A logged-in user is treated as having completed the introduction, and this flag is
			// persisted with the session key in the same save.
			Settings.setIntroductionCompleted("true");
			Settings.save();			
			
			//Updates settings in server
			try {
				// Failures to push the registration token are swallowed so that a successful login
				// is never reported as failed.
				updateSettings(Settings.getFCMToken(), null, null, null, null, null, null, null, false);
			} catch (Exception e) {}
			
			break;
			
		case STATUS_ERROR:
			// Unlike the other methods, the server message is passed through without a localized
			// prefix.
			throw new APIException(request.getErrorMsg());
		}
	}
	
	/**
	 * Call the method forgotPassword with the email address the
	 * user provided.
	 */
	public static void forgotPassword(String email) throws APIException {
		
		RequestForgotPassword request = new RequestForgotPassword(email);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_forgot_password_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			break;
			
		case STATUS_ERROR:
			// The server message is shown as is, with no prefix.
			throw new APIException(request.getErrorMsg());
		}
	}
	
	/**
	 * Log the user out of the application.
	 */
	public static String logOut() throws APIException, NotLoggedInException {
		
		RequestLogOut request = new RequestLogOut(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_log_out_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// On success the server's message field carries an information text, which is returned
			// to the caller.
			return request.getErrorMsg();

		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_log_out_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		// Reached only for a status outside the handled codes.
		return null;
	}
	
	/**
	 * Delete the account of the user.
	 */
	public static String deleteAccount(String password) throws APIException, NotLoggedInException {
		
		RequestDeleteAccount request = new RequestDeleteAccount(Player.getSessionKey(), password);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_delete_account_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// On success the message field holds an information text for the user.
			return request.getErrorMsg();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_delete_account_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}

		return null;
	}
	
	/**
	 * Retrieve the profile information of the user.
	 */
	public static void getProfile() throws APIException, NotLoggedInException {
		
		RequestGetProfile request = new RequestGetProfile(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_profile_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
		
			Player.setName(request.getName());
			Player.setEmail(request.getEmail());
			Player.setIsPasswordSet(request.isPasswordSet());
			Player.setDistanceUnit(request.getDistanceUnit());
			Player.setEmailNotificationsEnabled(request.getEmailNotifications());
			Player.setAppNotificationsEnabled(request.getAppNotifications());
			
			Player.setHints(request.getHints());
			Player.setGames(request.getGames());
			Player.setScore(request.getScore());
			Player.setRank(request.getRank());
			Player.setUploadsCount(request.getUploadCount());
			
			// The first place always gets rank "1"; next and last ranks come from the server as
			// strings.
			ShortRanking shortRanking = new ShortRanking();
			
			RankingElement one = new RankingElement();
			one.setRank(String.valueOf(1));
			one.setName(request.getRankingFirstName());
			one.setScore(request.getRankingFirstScore());
			shortRanking.setFirstPlace(one);

			RankingElement next = new RankingElement();
			next.setRank(request.getRankingNextRank());
			next.setName(request.getRankingNextName());
			next.setScore(request.getRankingNextScore());
			shortRanking.setNextPlace(next);

			RankingElement last = new RankingElement();
			last.setRank(request.getRankingLastRank());
			last.setName(request.getRankingLastName());
			last.setScore(request.getRankingLastScore());
			shortRanking.setLastPlace(last);
			
			Player.setCurrentShortRanking(shortRanking);
			
			//Updates settings in server
			try {
				// Sending the token again after each profile load keeps the server's copy current;
				// errors are ignored so the profile still loads.
				updateSettings(Settings.getFCMToken(), null, null, null, null, null, null, null, false);
			} catch (Exception e) {}
			
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_profile_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Ask the server whether the given name is still available.
	 */
	public static String nameAvailable(String name) throws APIException, NotLoggedInException {
		
		RequestNameAvailable request = new RequestNameAvailable(Player.getSessionKey(), name);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_name_available_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// On success the message field tells whether the name is available; callers must read
			// that text, since no exception marks a taken name.
			return request.getErrorMsg();
			
		case STATUS_ERROR:
			throw new APIException(request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}

		return null;
	}
	
	/**
	 * Update the registration token used by the server to send notifications
	 * to the user's device or to update settings (such as email notifications)
	 * or information. Fill in the static member variables of the Player class
	 * according to the update.
	 */
	public static void updateSettings(
			
			String registrationToken,
			String distanceUnit,
			String emailNotifications,
			String appNotifications,
			String name,
			String email,
			String newPassword,
			String oldPassword,
			Boolean finishRegistration) throws APIException, NotLoggedInException {
		
		// Null arguments are passed through to the request; the handling below updates only fields
		// the server echoes back as non-null.
		RequestUpdateSettings request = new RequestUpdateSettings (
			
			Player.getSessionKey(),
			registrationToken,
			distanceUnit,
			emailNotifications,
			appNotifications,
			name,
			email,
			newPassword,
			oldPassword,
			finishRegistration
		);
		
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_update_settings_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			if (request.getMeasurementUnit() != null) {
				Player.setDistanceUnit(request.getMeasurementUnit());
			}
			
			if (request.getEmailNotifications() != null) {
				// The server reports notification flags as numbers; only 1 means enabled, so 0 or
				// any other value disables them.
				Player.setEmailNotificationsEnabled(request.getEmailNotifications() == 1);
			}
			
			if (request.getAppNotifications() != null) {
				Player.setAppNotificationsEnabled(request.getAppNotifications() == 1);
			}
			
			if (request.getName() != null) {
				Player.setName(request.getName());
			}
			
			if (request.getEmail() != null) {
				Player.setEmail(request.getEmail());
			}

			//Memory saving
			if (newPassword != null) {
				// Changing the password can issue a new session key; when one is returned it
				// replaces both the stored and in-memory key so later calls stay logged in.
				if (request.getSessionKey() != null) {
					Settings.setSavedSessionKey(request.getSessionKey());
					Player.setSessionKey(request.getSessionKey());
					Settings.save();
				}
			}
			
			if (newPassword != null) {
				// A successful password change means the account now has a password, even if it
				// was a guest account before.
				Player.setIsPasswordSet(true);
			}
			
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_update_settings_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Create a new single-player game and fill in the static fields of the Player
	 * class corresponding to the given game.
	 */
	public static void newSinglePlayerGame() throws APIException, NotLoggedInException {
		
		RequestNewSinglePlayerGame request = new RequestNewSinglePlayerGame(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_new_game_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			Game game = new Game();
			// Only the encoded picture is known when the game starts; location and score fields
			// are filled in by submitGuess.
			game.setEncodedPic(request.getEncodedPic());
			Player.setCurrentSinglePlayerGame(game);
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_new_game_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Send a request for getting the current state of the versus game with the
	 * provided id and set the corresponding static member variable of the Player
	 * class.
	 */
	public static void getVersusGame(String versusGameID) throws APIException, NotLoggedInException {
		
		RequestGetVersusGame request = new RequestGetVersusGame(Player.getSessionKey(), versusGameID);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_versus_game_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// The game object from the request replaces the current versus game as a whole.
			Player.setCurrentVersusGame(request.getVersusGame());
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_versus_game_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Get the state of the versus game with the provided id at the given turn.
	 */
	public static Game getVersusGameTurn(String versusGameID, String turn) throws APIException, NotLoggedInException {
		
		RequestGetVersusGameTurn request = new RequestGetVersusGameTurn(Player.getSessionKey(), versusGameID, turn);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_versus_game_turn_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// Returned directly and not stored in Player, so viewing an earlier turn leaves the
			// current versus game unchanged.
			return request.getGame();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_versus_game_turn_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}

		return null;
	}
	
	/**
	 * Resign the versus game with the provided id. Return an information message.
	 */
	public static String resignVersusGame(String versusGameID) throws APIException, NotLoggedInException {
		
		RequestResignVersusGame request = new RequestResignVersusGame(Player.getSessionKey(), versusGameID);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_resign_versus_game_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			return request.getErrorMsg();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_resign_versus_game_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		return null;
	}
	
	/**
	 * Get all versus games and set the corresponding member variables of the
	 * Player class.
	 */
	public static void getVersusGames() throws APIException, NotLoggedInException {
		
		RequestGetVersusGames request = new RequestGetVersusGames(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_versus_games_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			Player.setRunningVersusGames(request.getRunningGames());
			Player.setWaitingVersusGames(request.getWaitingGames());
			Player.setFinishedVersusGames(request.getFinishedGames());
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_versus_games_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Get all opponents of the user and set the corresponding member variable
	 * of the Player class.
	 */
	public static void getVersusOpponents() throws APIException, NotLoggedInException {
		
		RequestGetVersusOpponents request = new RequestGetVersusOpponents(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_versus_opponents_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			Player.setVersusOpponents(request.getOpponents());
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_versus_opponents_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Create a new versus game against the player with the given name and return
	 * the newly created versus game's id.
	 */
	public static int newVersusGame(String opponent) throws APIException, NotLoggedInException {
		
		RequestNewVersusGame request = new RequestNewVersusGame(Player.getSessionKey(), opponent);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_new_versus_game_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// On success the server's game id is returned; -1 below is returned only for an
			// unhandled status.
			return request.getGameID();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_new_versus_game_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		return -1;
	}
	
	/**
	 * Send the guessed location to the server and set the corresponding member
	 * variables in either the current single-player game or the current versus
	 * game depending on the ID of the game (if it is an empty String then it is a
	 * single-player game, else it is a versus game). Also updates all corresponding
	 * member variables of the Player class.
	 */
	public static void submitGuess(String gameID, String versusMatchID) throws APIException, NotLoggedInException {
		
		RequestSubmitGuess request = new RequestSubmitGuess(Player.getSessionKey(), gameID, versusMatchID);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_submit_guess_error) + e.getMessage());
		}
		
		Game game;
		// An empty id marks a single-player game; gameID must not be null, or this throws.
		if (gameID.equals("")) {
			game = Player.getCurrentSinglePlayerGame();
		} else {
			game = Player.getCurrentVersusGame();
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			
			// The cached full ranking is cleared because the guess changes scores; getRanking must
			// fetch it again before it is used.
			Ranking.setNames(null);
			Ranking.setScores(null);
			Ranking.setPlayerRank(0);
			
			// If the chosen current game is null, these calls throw on a successful response.
			game.setLongitude(request.getLongitude());
			game.setLatitude(request.getLatitude());
			
			game.setOpponentGuessedLongitude(request.getOpponentLongitude());
			game.setOpponentGuessedLatitude(request.getOpponentLatitude());
			
			game.setCity(request.getCity());
			game.setCountry(request.getCountry());
			
			game.setScoreChange(request.getScoreChange());
			game.setHintChange(request.getHintChange());
			game.setRankChange(request.getRankChange());
			
			Player.setHints(request.getHints());
			Player.setGames(request.getGames());
			Player.setScore(request.getScore());
			Player.setRank(request.getRank());
			
			ShortRanking shortRanking = new ShortRanking();
			
			RankingElement one = new RankingElement();
			one.setRank(String.valueOf(1));
			one.setName(request.getRankingFirstName());
			one.setScore(request.getRankingFirstScore());
			shortRanking.setFirstPlace(one);

			RankingElement next = new RankingElement();
			next.setRank(request.getRankingNextRank());
			next.setName(request.getRankingNextName());
			next.setScore(request.getRankingNextScore());
			shortRanking.setNextPlace(next);

			RankingElement last = new RankingElement();
			last.setRank(request.getRankingLastRank());
			last.setName(request.getRankingLastName());
			last.setScore(request.getRankingLastScore());
			shortRanking.setLastPlace(last);
			
			Player.setCurrentShortRanking(shortRanking);
			
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_submit_guess_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Get the global ranking and set the corresponding member variables
	 * of the Ranking class.
	 */
	public static void getRanking() throws APIException, NotLoggedInException {
		
		RequestGetRanking request = new RequestGetRanking(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_ranking_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			Ranking.setNames(request.getNames());
			Ranking.setScores(request.getScores());
			Ranking.setPlayerRank(request.getPlayerRank());

			Ranking.updateShortRanking();
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_ranking_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Get the location indicated by a hint and the total number of hints used by now
	 * and set the corresponding member variable of either the current
	 * single-player game or the current versus game depending on whether the
	 * gameID is empty or not.
	 */
	public static void getHint(String gameID, String versusMatchID) throws APIException, NotLoggedInException, NoHintsLeftException {
		
		RequestGetHint request = new RequestGetHint(Player.getSessionKey(), gameID, versusMatchID);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_hint_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// An empty id means the hint count is the player's global count; in a versus game it
			// counts only toward that game's own hints.
			if (gameID.equals("")) {
				Player.setHints(request.getHints());
				Player.getCurrentSinglePlayerGame().setHintLongitudes(request.getLongitudes());
				Player.getCurrentSinglePlayerGame().setHintLatitudes(request.getLatitudes());
			} else {
				Player.getCurrentVersusGame().setOwnHints(request.getHints());
				Player.getCurrentVersusGame().setHintLongitudes(request.getLongitudes());
				Player.getCurrentVersusGame().setHintLatitudes(request.getLatitudes());
			}
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_hint_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
			
		case STATUS_NO_HINTS_LEFT:
			// Running out of hints has its own exception so callers can offer a purchase in place
			// of a generic error.
			throw new NoHintsLeftException();
		}
	}
	
	/**
	 * Redeem a purchase and set the corresponding member
	 * variable of the Player class.
	 */
	public static void redeemPurchase(String token, String productID, String orderID) throws APIException, NotLoggedInException {
		
		RequestRedeemPurchase request = new RequestRedeemPurchase(Player.getSessionKey(), token, productID, orderID);
		try {
			request.execute();
		} catch (APIException e) {
			// Failures are reported with the shop's consume-error text, not an api_* string.
			throw new APIException(Language.get(R.string.tab_shop_consume_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// The server returns the new total number of hints, which replaces the local count.
			Player.setHints(request.getHints());
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.tab_shop_consume_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Get all pictures uploaded by the user and set the corresponding member
	 * variable of the Player class.
	 * Caches the pictures and downloads a picture again when its cached
	 * checksum does not match the one given by the server.
	 */
	public static void getUploadedPictures() throws APIException, NotLoggedInException {
		
		RequestGetUploadedPictures request = new RequestGetUploadedPictures(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + e.getMessage());
		}
		
		ArrayList<UploadedPicture> uploadedPictures = null;
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			uploadedPictures = request.getPictures();
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		// Also covers an unhandled status or a null list from the server, so the loop below never
		// runs on null.
		if (uploadedPictures == null) {
			throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + request.getErrorMsg());
		}
		
		//Tries to retrieve each picture from the cache,
		//checks if there is a more recent version on the server
		for (int i = 0; i < uploadedPictures.size(); i++) {
			
			UploadedPicture pic = uploadedPictures.get(i);
			
			//Gets cache
			SharedPreferences sharedPref = AppControl.getApplicationContext().getSharedPreferences("pinmi", Context.MODE_PRIVATE);		
			String encodedPic =  sharedPref.getString("pic_" + pic.getId(), "");
			
			//Computes checksum for retrieved picture
			String checksum = "";
			// An empty cache entry leaves the checksum empty, so it is downloaded below without
			// hashing.
			if (!encodedPic.isEmpty()) {
				CRC32 crc = new CRC32();
				// The CRC32 of the encoded string's bytes in the default charset is compared with
				// the server's checksum as an unsigned decimal; for example a value of 3632233996
				// becomes the string "3632233996".
				crc.update(encodedPic.getBytes());
				checksum = String.valueOf(crc.getValue());
			}
			
			//If checksums don't match, downloads newer version of the picture
			if (encodedPic.isEmpty() || !checksum.equals(pic.getChecksum())) {
				// One failed download aborts the whole method, so Player's picture list is left
				// unchanged.
				try {
					encodedPic = getUploadedPicture(String.valueOf(pic.getId()));
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("pic_" + String.valueOf(pic.getId()), encodedPic);
					// apply writes asynchronously; the downloaded string is used right away
					// whether or not the write has finished.
					editor.apply();
				} catch (APIException e) {
					throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + e.getMessage());
				} catch (NotLoggedInException e) {
					throw new NotLoggedInException();
				}
			}
			
			pic.setEncodedPic(encodedPic);
		}

		// The list is published only after every picture has its encoded content.
		Player.setUploadedPictures(uploadedPictures);
	}
	
	/**
	 * Helper method for getUploadedPictures.
	 * Not used anywhere else in the class.
	 * 
	 * Get the uploaded picture with the given id from the server and return its
	 * encoded content.
	 */
	private static String getUploadedPicture(String pictureID) throws APIException, NotLoggedInException {
		
		RequestGetUploadedPicture request = new RequestGetUploadedPicture(Player.getSessionKey(), pictureID);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			return request.getEncodedPic();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_get_uploaded_pictures_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		return null;
	}
	
	/**
	 * Delete the uploaded picture with the given id.
	 */
	public static void deleteUploadedPicture(String id) throws APIException, NotLoggedInException {
		
		RequestDeleteUploadedPicture request = new RequestDeleteUploadedPicture(Player.getSessionKey(), id);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_delete_uploaded_picture_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_delete_uploaded_picture_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
	
	/**
	 * Ask the server if the user is allowed to upload another picture.
	 * Return an information message.
	 */
	public static String uploadPictureAllowed() throws APIException, NotLoggedInException {
		
		RequestUploadPictureAllowed request = new RequestUploadPictureAllowed(Player.getSessionKey());
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_upload_picture_allowed_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			// On success the message field holds information text for the user; permission is not
			// returned as a separate flag.
			return request.getErrorMsg();
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_upload_picture_allowed_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
		
		return null;
	}
	
	/**
	 * Upload the given picture to the server, together with the original
	 * picture and the longitude and latitude where it was taken.
	 */
	public static void uploadPicture(String encodedPic, String originalPic, String longitude, String latitude) throws APIException, NotLoggedInException {
		
		RequestUploadPicture request = new RequestUploadPicture(Player.getSessionKey(), encodedPic, originalPic, longitude, latitude);
		try {
			request.execute();
		} catch (APIException e) {
			throw new APIException(Language.get(R.string.api_upload_picture_error) + e.getMessage());
		}
		
		switch (request.getStatus()) {
		
		case STATUS_OK:
			break;
			
		case STATUS_ERROR:
			throw new APIException(Language.get(R.string.api_upload_picture_error) + request.getErrorMsg());
			
		case STATUS_NOT_LOGGED_IN:
			throw new NotLoggedInException();
		}
	}
}
