/*
 * Stand-in for the app's native library libmedia_multi_line_vand: it exists only so that
 * System.loadLibrary("media_multi_line_vand") succeeds. Nothing calls Main.eli, so it exports
 * no JNI functions and decodes nothing.
 */
typedef int media_multi_line_vand_stand_in;
