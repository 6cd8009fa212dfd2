/*
 * Holds the constant ids the passcode views use to load their keypad bitmap, read their custom
 * attributes and find their child views.
 */
package raldezo.passcode;

public final class PasscodeResources
{
	public final static class Drawables
	{
		public static final int keypad = 2130837556;
	}

	public final static class Styleable
	{
		public static final int[] PasscodeKeypadView = { 0x7f010000, 0x7f01000a, 0x7f01000b };
		/**
		 * Each index gives an attribute's position in the array above, and so in the TypedArray
		 * that obtainStyledAttributes returns for it.
		 */
		public static final int PasscodeKeypadView_extraKeys = 0;
		public static final int PasscodeKeypadView_keyGap = 2;
		public static final int PasscodeKeypadView_keySize = 1;

		public static final int[] PasscodeIndicatorView = { 0x7f010008, 0x7f010009 };
		public static final int PasscodeIndicatorView_itemGap = 1;
		public static final int PasscodeIndicatorView_itemSize = 0;
	}

	public final static class Id
	{
		public static final int root = 2131558457;
		public static final int title = 2131558464;
		public static final int indicator = 2131558472;
		public static final int keypad = 2131558473;
		public static final int left = 2131558404;
		public static final int right = 2131558405;
	}
}
