package zalvirex;

public final class R {

	private R() {
	};

	public static final class drawable {

		private drawable() {
		};

		public static final int banner = 2130968576;

	}

	public static final class mipmap {

		private mipmap() {
		};

		public static final int ic_launcher = 2131230720;

	}

	public static final class dimen {

		private dimen() {
		};

		public static final int app_defaultsize_h = 2130903040;

		public static final int app_defaultsize_w = 2130903041;

		public static final int app_minimumsize_h = 2130903042;

		public static final int app_minimumsize_w = 2130903043;

	}

	public static final class string {

		private string() {
		};

		public static final int accept_popup_invite = 2131296256;

		public static final int app_id = 2131296257;

		public static final int app_misconfigured = 2131296258;

		public static final int app_name = 2131296259;

		public static final int click_me = 2131296260;

		public static final int game_blurb = 2131296282;

		public static final int game_problem = 2131296283;

		public static final int game_title = 2131296284;

		public static final int gamehelper_app_misconfigured = 2131296285;

		public static final int gamehelper_license_failed = 2131296286;

		public static final int gamehelper_sign_in_failed = 2131296287;

		public static final int gamehelper_unknown_error = 2131296288;

		public static final int instructions = 2131296294;

		public static final int inv_popup_text = 2131296295;

		public static final int invite_players = 2131296296;

		public static final int invite_players_explanation = 2131296297;

		public static final int is_inviting_you = 2131296298;

		public static final int license_failed = 2131296299;

		public static final int please_wait = 2131296300;

		public static final int quick_game = 2131296302;

		public static final int quick_game_explanation = 2131296303;

		public static final int see_invitations = 2131296304;

		public static final int see_invitations_explanation = 2131296305;

		public static final int sign_in_failed = 2131296306;

		public static final int sign_out = 2131296307;

		public static final int signin_other_error = 2131296308;

		public static final int single_player = 2131296309;

		public static final int single_player_explanation = 2131296310;

		public static final int unknown_error = 2131296312;

	}

	public static final class style {

		private style() {
		};

		public static final int GdxTheme = 2131361792;

	}

}
