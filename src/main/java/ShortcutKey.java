/**
 * Enum-style set of editor and application shortcut actions built on TypesafeEnum. Each constant
 * passes its own field name as its name, and its value equals its position in ALL_KEYS, running 0
 * to 147 without gaps.
 */
public class ShortcutKey extends TypesafeEnum {
	/**
	 * Cursor movement keys take values 0 to 12. The same order is repeated by the selecting
	 * variants below.
	 */
	public static final ShortcutKey EDITOR_UP_KEY = new ShortcutKey("EDITOR_UP_KEY", 0);
	/**
	 * EDITOR_DOWN_KEY has value 1, directly after EDITOR_UP_KEY at 0. Because every value equals
	 * the constant's index in ALL_KEYS, getAllKeys()[1] returns this same object, and the two
	 * lists must be kept in step by hand.
	 */
	public static final ShortcutKey EDITOR_DOWN_KEY = new ShortcutKey("EDITOR_DOWN_KEY", 1);
	/**
	 * Page up and page down take 2 and 3. Their selecting twins further down sit at 15 and 16,
	 * thirteen higher, so the order of these lines fixes the order of that block too.
	 */
	public static final ShortcutKey EDITOR_PAGE_UP_KEY = new ShortcutKey("EDITOR_PAGE_UP_KEY", 2);
	public static final ShortcutKey EDITOR_PAGE_DOWN_KEY = new ShortcutKey("EDITOR_PAGE_DOWN_KEY", 3);
	/**
	 * Left and right take 4 and 5, and their selecting variants take 17 and 18. Reordering either
	 * block alone would break the plus-13 pairing.
	 */
	public static final ShortcutKey EDITOR_LEFT_KEY = new ShortcutKey("EDITOR_LEFT_KEY", 4);
	public static final ShortcutKey EDITOR_RIGHT_KEY = new ShortcutKey("EDITOR_RIGHT_KEY", 5);
	/**
	 * The word-wise moves take 6 and 7, one word left and one word right. They pair with
	 * EDITOR_SELECT_WORD_LEFT_KEY at 19 and EDITOR_SELECT_WORD_RIGHT_KEY at 20.
	 */
	public static final ShortcutKey EDITOR_WORD_LEFT_KEY = new ShortcutKey("EDITOR_WORD_LEFT_KEY", 6);
	public static final ShortcutKey EDITOR_WORD_RIGHT_KEY = new ShortcutKey("EDITOR_WORD_RIGHT_KEY", 7);
	/**
	 * EDITOR_HOME_KEY at 8 and EDITOR_PLAIN_HOME_KEY at 9 are separate constants with separate
	 * values. Their selecting forms are likewise separate, at 21 and 22.
	 */
	public static final ShortcutKey EDITOR_HOME_KEY = new ShortcutKey("EDITOR_HOME_KEY", 8);
	public static final ShortcutKey EDITOR_PLAIN_HOME_KEY = new ShortcutKey("EDITOR_PLAIN_HOME_KEY", 9);
	/**
	 * EDITOR_END_KEY is 10. Subtracting 13 from its selecting form, EDITOR_SELECT_END_KEY at 23,
	 * gives back 10.
	 */
	public static final ShortcutKey EDITOR_END_KEY = new ShortcutKey("EDITOR_END_KEY", 10);
	/**
	 * EDITOR_TEXT_BEGIN_KEY at 11 pairs with EDITOR_SELECT_TEXT_BEGIN_KEY at 24. Only
	 * EDITOR_TEXT_END_KEY at 12 follows it in the non-selecting run.
	 */
	public static final ShortcutKey EDITOR_TEXT_BEGIN_KEY = new ShortcutKey("EDITOR_TEXT_BEGIN_KEY", 11);
	public static final ShortcutKey EDITOR_TEXT_END_KEY = new ShortcutKey("EDITOR_TEXT_END_KEY", 12);
	/**
	 * Each selecting key's value is its non-selecting counterpart plus 13. For example,
	 * EDITOR_UP_KEY is 0 and EDITOR_SELECT_UP_KEY is 13, and EDITOR_TEXT_END_KEY is 12 and
	 * EDITOR_SELECT_TEXT_END_KEY is 25.
	 */
	public static final ShortcutKey EDITOR_SELECT_UP_KEY = new ShortcutKey("EDITOR_SELECT_UP_KEY", 13);
	/**
	 * EDITOR_SELECT_DOWN_KEY is 14, which is EDITOR_DOWN_KEY's 1 plus 13. For any value v from 13
	 * to 25, v minus 13 is the value of the matching key without selection.
	 */
	public static final ShortcutKey EDITOR_SELECT_DOWN_KEY = new ShortcutKey("EDITOR_SELECT_DOWN_KEY", 14);
	public static final ShortcutKey EDITOR_SELECT_PAGE_UP_KEY = new ShortcutKey("EDITOR_SELECT_PAGE_UP_KEY", 15);
	public static final ShortcutKey EDITOR_SELECT_PAGE_DOWN_KEY = new ShortcutKey("EDITOR_SELECT_PAGE_DOWN_KEY", 16);
	/**
	 * Selecting left and right take 17 and 18, the counterparts of 4 and 5.
	 */
	public static final ShortcutKey EDITOR_SELECT_LEFT_KEY = new ShortcutKey("EDITOR_SELECT_LEFT_KEY", 17);
	public static final ShortcutKey EDITOR_SELECT_RIGHT_KEY = new ShortcutKey("EDITOR_SELECT_RIGHT_KEY", 18);
	public static final ShortcutKey EDITOR_SELECT_WORD_LEFT_KEY = new ShortcutKey("EDITOR_SELECT_WORD_LEFT_KEY", 19);
	public static final ShortcutKey EDITOR_SELECT_WORD_RIGHT_KEY = new ShortcutKey("EDITOR_SELECT_WORD_RIGHT_KEY", 20);
	/**
	 * The two home variants stay distinct when selecting: 21 pairs with 8 and 22 pairs with 9.
	 */
	public static final ShortcutKey EDITOR_SELECT_HOME_KEY = new ShortcutKey("EDITOR_SELECT_HOME_KEY", 21);
	public static final ShortcutKey EDITOR_SELECT_PLAIN_HOME_KEY = new ShortcutKey("EDITOR_SELECT_PLAIN_HOME_KEY", 22);
	public static final ShortcutKey EDITOR_SELECT_END_KEY = new ShortcutKey("EDITOR_SELECT_END_KEY", 23);
	/**
	 * The selecting run ends with 24 and 25. These are the last values for which the plus-13 rule
	 * holds.
	 */
	public static final ShortcutKey EDITOR_SELECT_TEXT_BEGIN_KEY = new ShortcutKey("EDITOR_SELECT_TEXT_BEGIN_KEY", 24);
	public static final ShortcutKey EDITOR_SELECT_TEXT_END_KEY = new ShortcutKey("EDITOR_SELECT_TEXT_END_KEY", 25);
	/**
	 * EDITOR_SELECT_ALL_KEY has no non-selecting counterpart, so the plus-13 pairing ends at 25.
	 */
	public static final ShortcutKey EDITOR_SELECT_ALL_KEY = new ShortcutKey("EDITOR_SELECT_ALL_KEY", 26);
	/**
	 * From 27 to 47 the editing keys have no selecting twins, so no arithmetic links them. Each
	 * one's value is simply its position in the list.
	 */
	public static final ShortcutKey EDITOR_ENTER_KEY = new ShortcutKey("EDITOR_ENTER_KEY", 27);
	public static final ShortcutKey EDITOR_BACKSPACE_KEY = new ShortcutKey("EDITOR_BACKSPACE_KEY", 28);
	/**
	 * The deletion keys run 29 to 32: plain delete, word left, word right, then whole line.
	 * EDITOR_BACKSPACE_KEY sits just before them at 28.
	 */
	public static final ShortcutKey EDITOR_DELETE_KEY = new ShortcutKey("EDITOR_DELETE_KEY", 29);
	public static final ShortcutKey EDITOR_DELETE_WORD_LEFT_KEY = new ShortcutKey("EDITOR_DELETE_WORD_LEFT_KEY", 30);
	public static final ShortcutKey EDITOR_DELETE_WORD_RIGHT_KEY = new ShortcutKey("EDITOR_DELETE_WORD_RIGHT_KEY", 31);
	public static final ShortcutKey EDITOR_DELETE_LINE_KEY = new ShortcutKey("EDITOR_DELETE_LINE_KEY", 32);
	public static final ShortcutKey EDITOR_INSERT_TAB_KEY = new ShortcutKey("EDITOR_INSERT_TAB_KEY", 33);
	/**
	 * The clipboard keys are consecutive: cut 34, copy 35, paste 36, paste recent 37.
	 */
	public static final ShortcutKey EDITOR_CUT_KEY = new ShortcutKey("EDITOR_CUT_KEY", 34);
	public static final ShortcutKey EDITOR_COPY_KEY = new ShortcutKey("EDITOR_COPY_KEY", 35);
	public static final ShortcutKey EDITOR_PASTE_KEY = new ShortcutKey("EDITOR_PASTE_KEY", 36);
	public static final ShortcutKey EDITOR_PASTE_RECENT_KEY = new ShortcutKey("EDITOR_PASTE_RECENT_KEY", 37);
	public static final ShortcutKey EDITOR_REMOVE_SELECTION_KEY = new ShortcutKey("EDITOR_REMOVE_SELECTION_KEY", 38);
	/**
	 * Undo and redo are adjacent at 39 and 40.
	 */
	public static final ShortcutKey EDITOR_UNDO_KEY = new ShortcutKey("EDITOR_UNDO_KEY", 39);
	public static final ShortcutKey EDITOR_REDO_KEY = new ShortcutKey("EDITOR_REDO_KEY", 40);
	public static final ShortcutKey EDITOR_TOGGLE_OVERWRITE_MODE_KEY = new ShortcutKey("EDITOR_TOGGLE_OVERWRITE_MODE_KEY", 41);
	public static final ShortcutKey EDITOR_INDENT_SELECTION_KEY = new ShortcutKey("EDITOR_INDENT_SELECTION_KEY", 42);
	public static final ShortcutKey EDITOR_UNINDENT_SELECTION_KEY = new ShortcutKey("EDITOR_UNINDENT_SELECTION_KEY", 43);
	public static final ShortcutKey EDITOR_AUTO_INDENT_SINGLE_LINE_KEY = new ShortcutKey("EDITOR_AUTO_INDENT_SINGLE_LINE_KEY", 44);
	public static final ShortcutKey EDITOR_AUTO_INDENT_ALL_TEXT_KEY = new ShortcutKey("EDITOR_AUTO_INDENT_ALL_TEXT_KEY", 45);
	public static final ShortcutKey EDITOR_COMMENT_SELECTION_KEY = new ShortcutKey("EDITOR_COMMENT_SELECTION_KEY", 46);
	public static final ShortcutKey EDITOR_UNCOMMENT_SELECTION_KEY = new ShortcutKey("EDITOR_UNCOMMENT_SELECTION_KEY", 47);
	/**
	 * These names carry no EDITOR_ or APPLICATION_ prefix. findByName matches the exact string, so
	 * callers must use the name as written here.
	 */
	public static final ShortcutKey COMPLETE_MEMBER_ACCESS_KEY = new ShortcutKey("COMPLETE_MEMBER_ACCESS_KEY", 48);
	/**
	 * COMPLETE_TYPE_KEY at 49 and SHOW_HELPER_KEY at 50 continue the unprefixed run that starts at
	 * 48. EDITOR_INSERT_CODE_TEMPLATE_KEY at 51 returns to the EDITOR_ prefix.
	 */
	public static final ShortcutKey COMPLETE_TYPE_KEY = new ShortcutKey("COMPLETE_TYPE_KEY", 49);
	public static final ShortcutKey SHOW_HELPER_KEY = new ShortcutKey("SHOW_HELPER_KEY", 50);
	public static final ShortcutKey EDITOR_INSERT_CODE_TEMPLATE_KEY = new ShortcutKey("EDITOR_INSERT_CODE_TEMPLATE_KEY", 51);
	/**
	 * The APPLICATION_ refactoring keys start here at 52 and run to 59. OVERRIDE_METHOD_KEY breaks
	 * the run at 60, and the prefix resumes from 61 to 63.
	 */
	public static final ShortcutKey APPLICATION_RENAME_IDENTIFIER_KEY = new ShortcutKey("APPLICATION_RENAME_IDENTIFIER_KEY", 52);
	public static final ShortcutKey APPLICATION_MOVE_CLASSES_KEY = new ShortcutKey("APPLICATION_MOVE_CLASSES_KEY", 53);
	public static final ShortcutKey APPLICATION_EXTRACT_METHOD_KEY = new ShortcutKey("APPLICATION_EXTRACT_METHOD_KEY", 54);
	/**
	 * The name string is APPLICATION_INTRODUCEVARIABLE_METHOD_KEY exactly as written. findByName
	 * finds this key only with that spelling.
	 */
	public static final ShortcutKey APPLICATION_INTRODUCEVARIABLE_METHOD_KEY = new ShortcutKey("APPLICATION_INTRODUCEVARIABLE_METHOD_KEY", 55);
	public static final ShortcutKey APPLICATION_SURROUND_WITH_TRYCATCH_KEY = new ShortcutKey("APPLICATION_SURROUND_WITH_TRYCATCH_KEY", 56);
	public static final ShortcutKey APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY = new ShortcutKey("APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY", 57);
	public static final ShortcutKey APPLICATION_CREATE_CONSTRUCTOR_KEY = new ShortcutKey("APPLICATION_CREATE_CONSTRUCTOR_KEY", 58);
	public static final ShortcutKey APPLICATION_IMPLEMENT_METHODS_KEY = new ShortcutKey("APPLICATION_IMPLEMENT_METHODS_KEY", 59);
	/**
	 * OVERRIDE_METHOD_KEY has no APPLICATION_ prefix, unlike its neighbours, and is looked up by
	 * that exact name.
	 */
	public static final ShortcutKey OVERRIDE_METHOD_KEY = new ShortcutKey("OVERRIDE_METHOD_KEY", 60);
	public static final ShortcutKey APPLICATION_DOCUMENTIZE_KEY = new ShortcutKey("APPLICATION_DOCUMENTIZE_KEY", 61);
	public static final ShortcutKey APPLICATION_DOCUMENTIZE_FILE_KEY = new ShortcutKey("APPLICATION_DOCUMENTIZE_FILE_KEY", 62);
	public static final ShortcutKey APPLICATION_ORGANIZE_IMPORTS_KEY = new ShortcutKey("APPLICATION_ORGANIZE_IMPORTS_KEY", 63);
	public static final ShortcutKey EDITOR_GOTO_DEFINITION_KEY = new ShortcutKey("EDITOR_GOTO_DEFINITION_KEY", 64);
	public static final ShortcutKey EDITOR_GOTO_SYMBOL_KEY = new ShortcutKey("EDITOR_GOTO_SYMBOL_KEY", 65);
	public static final ShortcutKey EDITOR_GOTO_CLASS_KEY = new ShortcutKey("EDITOR_GOTO_CLASS_KEY", 66);
	/**
	 * EDITOR_GOTO_LINE_KEY is 67. It is the last of four single goto keys before the next/previous
	 * pairs begin at 68.
	 */
	public static final ShortcutKey EDITOR_GOTO_LINE_KEY = new ShortcutKey("EDITOR_GOTO_LINE_KEY", 67);
	public static final ShortcutKey EDITOR_GOTO_NEXT_DECLARATION_KEY = new ShortcutKey("EDITOR_GOTO_NEXT_DECLARATION_KEY", 68);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_DECLARATION_KEY = new ShortcutKey("EDITOR_GOTO_PREVIOUS_DECLARATION_KEY", 69);
	public static final ShortcutKey EDITOR_GOTO_NEXT_ERROR_KEY = new ShortcutKey("EDITOR_GOTO_NEXT_ERROR_KEY", 70);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_ERROR_KEY = new ShortcutKey("EDITOR_GOTO_PREVIOUS_ERROR_KEY", 71);
	public static final ShortcutKey EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY = new ShortcutKey("EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY", 72);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY = new ShortcutKey("EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY", 73);
	public static final ShortcutKey EDITOR_GOTO_NEXT_TODO_KEY = new ShortcutKey("EDITOR_GOTO_NEXT_TODO_KEY", 74);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_TODO_KEY = new ShortcutKey("EDITOR_GOTO_PREVIOUS_TODO_KEY", 75);
	public static final ShortcutKey EDITOR_TOGGLE_BOOKMARK_KEY = new ShortcutKey("EDITOR_TOGGLE_BOOKMARK_KEY", 76);
	public static final ShortcutKey EDITOR_GOTO_NEXT_BOOKMARK_KEY = new ShortcutKey("EDITOR_GOTO_NEXT_BOOKMARK_KEY", 77);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY = new ShortcutKey("EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY", 78);
	/**
	 * EDITOR_GOTO_NEXT_POS and EDITOR_GOTO_PREVIOUS_POS have no _KEY suffix. The names here, not
	 * the neighbours' pattern, are what findByName accepts.
	 */
	public static final ShortcutKey EDITOR_GOTO_NEXT_POS = new ShortcutKey("EDITOR_GOTO_NEXT_POS", 79);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_POS = new ShortcutKey("EDITOR_GOTO_PREVIOUS_POS", 80);
	/**
	 * EDITOR_MATCHING_PAREN_KEY at 81 keeps the _KEY suffix. The file-switching pair at 82 and 83
	 * and the kill-line key at 84 do not, and findByName needs them spelled as declared.
	 */
	public static final ShortcutKey EDITOR_MATCHING_PAREN_KEY = new ShortcutKey("EDITOR_MATCHING_PAREN_KEY", 81);
	public static final ShortcutKey EDITOR_GOTO_NEXT_FILE = new ShortcutKey("EDITOR_GOTO_NEXT_FILE", 82);
	public static final ShortcutKey EDITOR_GOTO_PREVIOUS_FILE = new ShortcutKey("EDITOR_GOTO_PREVIOUS_FILE", 83);
	public static final ShortcutKey EDITOR_EMACS_KILL_LINE = new ShortcutKey("EDITOR_EMACS_KILL_LINE", 84);
	/**
	 * The replace dialog at 85 comes before the search dialog at 86. The find next and find
	 * previous repeat keys follow at 87 and 88.
	 */
	public static final ShortcutKey EDITOR_REPLACE_DIALOG_KEY = new ShortcutKey("EDITOR_REPLACE_DIALOG_KEY", 85);
	public static final ShortcutKey EDITOR_SEARCH_DIALOG_KEY = new ShortcutKey("EDITOR_SEARCH_DIALOG_KEY", 86);
	public static final ShortcutKey EDITOR_FIND_NEXT_KEY = new ShortcutKey("EDITOR_FIND_NEXT_KEY", 87);
	public static final ShortcutKey EDITOR_FIND_PREVIOUS_KEY = new ShortcutKey("EDITOR_FIND_PREVIOUS_KEY", 88);
	/**
	 * Project-wide search and replace take 89 and 90. Find usages and extended usages follow at 91
	 * and 92.
	 */
	public static final ShortcutKey APPLICATION_SEARCH_PROJECT_KEY = new ShortcutKey("APPLICATION_SEARCH_PROJECT_KEY", 89);
	public static final ShortcutKey APPLICATION_REPLACE_IN_PROJECT_KEY = new ShortcutKey("APPLICATION_REPLACE_IN_PROJECT_KEY", 90);
	public static final ShortcutKey APPLICATION_FIND_USAGES_KEY = new ShortcutKey("APPLICATION_FIND_USAGES_KEY", 91);
	public static final ShortcutKey APPLICATION_FIND_EXTENDED_USAGES_KEY = new ShortcutKey("APPLICATION_FIND_EXTENDED_USAGES_KEY", 92);
	/**
	 * The file operations run 93 to 99 in pairs of single and all: save 95 with save all 96, and
	 * close 97 with close all 98. Printing ends the group at 99.
	 */
	public static final ShortcutKey APPLICATION_OPEN_FILE_KEY = new ShortcutKey("APPLICATION_OPEN_FILE_KEY", 93);
	public static final ShortcutKey APPLICATION_CHOOSE_FILE_KEY = new ShortcutKey("APPLICATION_CHOOSE_FILE_KEY", 94);
	public static final ShortcutKey APPLICATION_SAVE_KEY = new ShortcutKey("APPLICATION_SAVE_KEY", 95);
	public static final ShortcutKey APPLICATION_SAVE_ALL_KEY = new ShortcutKey("APPLICATION_SAVE_ALL_KEY", 96);
	public static final ShortcutKey APPLICATION_CLOSE_KEY = new ShortcutKey("APPLICATION_CLOSE_KEY", 97);
	public static final ShortcutKey APPLICATION_CLOSE_ALL_KEY = new ShortcutKey("APPLICATION_CLOSE_ALL_KEY", 98);
	public static final ShortcutKey APPLICATION_PRINT_FILE_KEY = new ShortcutKey("APPLICATION_PRINT_FILE_KEY", 99);
	/**
	 * The ten browser-showing keys take 100 to 109 consecutively, from the file browser first to
	 * the error browser last. The preferences dialog key follows at 110.
	 */
	public static final ShortcutKey APPLICATION_SHOW_FILEBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_FILEBROWSER_KEY", 100);
	public static final ShortcutKey APPLICATION_SHOW_PROJECTBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_PROJECTBROWSER_KEY", 101);
	public static final ShortcutKey APPLICATION_SHOW_SOURCEBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_SOURCEBROWSER_KEY", 102);
	public static final ShortcutKey APPLICATION_SHOW_DEBUGBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_DEBUGBROWSER_KEY", 103);
	public static final ShortcutKey APPLICATION_SHOW_OUTPUTBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_OUTPUTBROWSER_KEY", 104);
	public static final ShortcutKey APPLICATION_SHOW_TOOLBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_TOOLBROWSER_KEY", 105);
	public static final ShortcutKey APPLICATION_SHOW_SEARCHBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_SEARCHBROWSER_KEY", 106);
	public static final ShortcutKey APPLICATION_SHOW_TODOBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_TODOBROWSER_KEY", 107);
	public static final ShortcutKey APPLICATION_SHOW_INSPECTIONBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_INSPECTIONBROWSER_KEY", 108);
	public static final ShortcutKey APPLICATION_SHOW_ERRORBROWSER_KEY = new ShortcutKey("APPLICATION_SHOW_ERRORBROWSER_KEY", 109);
	public static final ShortcutKey APPLICATION_SHOW_PREFERENCES_DIALOG_KEY = new ShortcutKey("APPLICATION_SHOW_PREFERENCES_DIALOG_KEY", 110);
	/**
	 * NEW_APPLICATION_SPLIT_EDITOR_KEY starts with NEW_ rather than APPLICATION_, and lookups must
	 * use it as written.
	 */
	public static final ShortcutKey NEW_APPLICATION_SPLIT_EDITOR_KEY = new ShortcutKey("NEW_APPLICATION_SPLIT_EDITOR_KEY", 111);
	/**
	 * APPLICATION_SHOW_BARS at 112 has no _KEY suffix. It sits directly before the recent-file
	 * slots.
	 */
	public static final ShortcutKey APPLICATION_SHOW_BARS = new ShortcutKey("APPLICATION_SHOW_BARS", 112);
	/**
	 * The unnumbered key plus numbered keys 2 to 9 form nine consecutive values, 113 to 121. The
	 * unnumbered one acts as slot 1.
	 */
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE", 113);
	/**
	 * Each numbered slot n has value 112 + n. For example, _2 is 114 and _9 is 121, while the
	 * unnumbered key fits the same formula as slot 1 with 113.
	 */
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_2 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_2", 114);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_3 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_3", 115);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_4 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_4", 116);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_5 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_5", 117);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_6 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_6", 118);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_7 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_7", 119);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_8 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_8", 120);
	public static final ShortcutKey APPLICATION_SELECT_PREVIOUS_FILE_9 = new ShortcutKey("APPLICATION_SELECT_PREVIOUS_FILE_9", 121);
	/**
	 * After the recent-file slots end at 121, the application keys continue without gaps from 122.
	 */
	public static final ShortcutKey APPLICATION_CHOOSE_PROJECT_KEY = new ShortcutKey("APPLICATION_CHOOSE_PROJECT_KEY", 122);
	public static final ShortcutKey APPLICATION_UPDATE_KEY = new ShortcutKey("APPLICATION_UPDATE_KEY", 123);
	public static final ShortcutKey APPLICATION_EXIT_KEY = new ShortcutKey("APPLICATION_EXIT_KEY", 124);
	public static final ShortcutKey APPLICATION_MINIMIZE_MAIN_WINDOW_KEY = new ShortcutKey("APPLICATION_MINIMIZE_MAIN_WINDOW_KEY", 125);
	public static final ShortcutKey APPLICATION_CLOSE_CURRENT_DIALOG_KEY = new ShortcutKey("APPLICATION_CLOSE_CURRENT_DIALOG_KEY", 126);
	/**
	 * The build and run group is consecutive: build 127, rebuild 128, execute 129, stop 130.
	 */
	public static final ShortcutKey APPLICATION_BUILD_KEY = new ShortcutKey("APPLICATION_BUILD_KEY", 127);
	public static final ShortcutKey APPLICATION_REBUILD_KEY = new ShortcutKey("APPLICATION_REBUILD_KEY", 128);
	public static final ShortcutKey APPLICATION_EXECUTE_KEY = new ShortcutKey("APPLICATION_EXECUTE_KEY", 129);
	public static final ShortcutKey APPLICATION_STOP_KEY = new ShortcutKey("APPLICATION_STOP_KEY", 130);
	/**
	 * The DEBUGGER_ keys run 131 to 141. DEBUGGER_REPLACE_MODIFIED_CLASSES at 132 lacks the _KEY
	 * suffix, and lookups must use that exact name.
	 */
	public static final ShortcutKey DEBUGGER_EXECUTE_KEY = new ShortcutKey("DEBUGGER_EXECUTE_KEY", 131);
	public static final ShortcutKey DEBUGGER_REPLACE_MODIFIED_CLASSES = new ShortcutKey("DEBUGGER_REPLACE_MODIFIED_CLASSES", 132);
	public static final ShortcutKey DEBUGGER_RUN_TO_CURSOR_KEY = new ShortcutKey("DEBUGGER_RUN_TO_CURSOR_KEY", 133);
	public static final ShortcutKey DEBUGGER_BREAK_KEY = new ShortcutKey("DEBUGGER_BREAK_KEY", 134);
	/**
	 * The breakpoint keys take 135 to 138: toggle a single breakpoint, then enable all, disable
	 * all and remove all.
	 */
	public static final ShortcutKey DEBUGGER_TOGGLE_BREAKPOINT_KEY = new ShortcutKey("DEBUGGER_TOGGLE_BREAKPOINT_KEY", 135);
	public static final ShortcutKey DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY = new ShortcutKey("DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY", 136);
	public static final ShortcutKey DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY = new ShortcutKey("DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY", 137);
	public static final ShortcutKey DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY = new ShortcutKey("DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY", 138);
	/**
	 * The stepping keys finish the debugger group at 139, 140 and 141, for into, over and out.
	 */
	public static final ShortcutKey DEBUGGER_STEP_INTO_KEY = new ShortcutKey("DEBUGGER_STEP_INTO_KEY", 139);
	public static final ShortcutKey DEBUGGER_STEP_OVER_KEY = new ShortcutKey("DEBUGGER_STEP_OVER_KEY", 140);
	public static final ShortcutKey DEBUGGER_STEP_OUT_KEY = new ShortcutKey("DEBUGGER_STEP_OUT_KEY", 141);
	/**
	 * APPLICATION_CLOSE_CURRENT_WINDOW_KEY is 142 and follows the debugger block. It is not placed
	 * beside APPLICATION_CLOSE_CURRENT_DIALOG_KEY at 126.
	 */
	public static final ShortcutKey APPLICATION_CLOSE_CURRENT_WINDOW_KEY = new ShortcutKey("APPLICATION_CLOSE_CURRENT_WINDOW_KEY", 142);
	/**
	 * The last values run 143 to 147. Appending new keys after 147 leaves every existing value
	 * unchanged, whereas inserting earlier would shift the values below.
	 */
	public static final ShortcutKey MEMBER_HELPER_UP_KEY = new ShortcutKey("MEMBER_HELPER_UP_KEY", 143);
	/**
	 * The member helper keys repeat the up, down, page up and page down order of values 0 to 3 at
	 * 143 to 146. MEMBER_HELPER_INSERT_KEY at 147 is the highest value, so ALL_KEYS holds 148
	 * entries.
	 */
	public static final ShortcutKey MEMBER_HELPER_DOWN_KEY = new ShortcutKey("MEMBER_HELPER_DOWN_KEY", 144);
	public static final ShortcutKey MEMBER_HELPER_PAGE_UP_KEY = new ShortcutKey("MEMBER_HELPER_PAGE_UP_KEY", 145);
	public static final ShortcutKey MEMBER_HELPER_PAGE_DOWN_KEY = new ShortcutKey("MEMBER_HELPER_PAGE_DOWN_KEY", 146);
	public static final ShortcutKey MEMBER_HELPER_INSERT_KEY = new ShortcutKey("MEMBER_HELPER_INSERT_KEY", 147);
	/**
	 * The constructor is public, so instances created elsewhere are not in ALL_KEYS and cannot be
	 * found by findByName or listed by getAllKeys.
	 */
	public ShortcutKey(String name, int value) {
		// This constructor adds no check of its own. Keeping each value equal to its position and
		// each name unique depends on the declarations above being written correctly.
		super(name, value);
	}
	/**
	 * This array must stay below the constant declarations. Static initializers run in textual
	 * order, so placing it above them would fill it with nulls. Every new constant has to be added
	 * here too, in value order, or lookups will miss it.
	 */
	private static ShortcutKey[] ALL_KEYS = {
		EDITOR_UP_KEY,
		EDITOR_DOWN_KEY,
		EDITOR_PAGE_UP_KEY,
		EDITOR_PAGE_DOWN_KEY,
		EDITOR_LEFT_KEY,
		EDITOR_RIGHT_KEY,
		EDITOR_WORD_LEFT_KEY,
		EDITOR_WORD_RIGHT_KEY,
		EDITOR_HOME_KEY,
		EDITOR_PLAIN_HOME_KEY,
		EDITOR_END_KEY,
		EDITOR_TEXT_BEGIN_KEY,
		EDITOR_TEXT_END_KEY,
		EDITOR_SELECT_UP_KEY,
		EDITOR_SELECT_DOWN_KEY,
		EDITOR_SELECT_PAGE_UP_KEY,
		EDITOR_SELECT_PAGE_DOWN_KEY,
		EDITOR_SELECT_LEFT_KEY,
		EDITOR_SELECT_RIGHT_KEY,
		EDITOR_SELECT_WORD_LEFT_KEY,
		EDITOR_SELECT_WORD_RIGHT_KEY,
		EDITOR_SELECT_HOME_KEY,
		EDITOR_SELECT_PLAIN_HOME_KEY,
		EDITOR_SELECT_END_KEY,
		EDITOR_SELECT_TEXT_BEGIN_KEY,
		EDITOR_SELECT_TEXT_END_KEY,
		EDITOR_SELECT_ALL_KEY,
		EDITOR_ENTER_KEY,
		EDITOR_BACKSPACE_KEY,
		EDITOR_DELETE_KEY,
		EDITOR_DELETE_WORD_LEFT_KEY,
		EDITOR_DELETE_WORD_RIGHT_KEY,
		EDITOR_DELETE_LINE_KEY,
		EDITOR_INSERT_TAB_KEY,
		EDITOR_CUT_KEY,
		EDITOR_COPY_KEY,
		EDITOR_PASTE_KEY,
		EDITOR_PASTE_RECENT_KEY,
		EDITOR_REMOVE_SELECTION_KEY,
		EDITOR_UNDO_KEY,
		EDITOR_REDO_KEY,
		EDITOR_TOGGLE_OVERWRITE_MODE_KEY,
		EDITOR_INDENT_SELECTION_KEY,
		EDITOR_UNINDENT_SELECTION_KEY,
		EDITOR_AUTO_INDENT_SINGLE_LINE_KEY,
		EDITOR_AUTO_INDENT_ALL_TEXT_KEY,
		EDITOR_COMMENT_SELECTION_KEY,
		EDITOR_UNCOMMENT_SELECTION_KEY,
		COMPLETE_MEMBER_ACCESS_KEY,
		COMPLETE_TYPE_KEY,
		SHOW_HELPER_KEY,
		EDITOR_INSERT_CODE_TEMPLATE_KEY,
		APPLICATION_RENAME_IDENTIFIER_KEY,
		APPLICATION_MOVE_CLASSES_KEY,
		APPLICATION_EXTRACT_METHOD_KEY,
		APPLICATION_INTRODUCEVARIABLE_METHOD_KEY,
		APPLICATION_SURROUND_WITH_TRYCATCH_KEY,
		APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY,
		APPLICATION_CREATE_CONSTRUCTOR_KEY,
		APPLICATION_IMPLEMENT_METHODS_KEY,
		OVERRIDE_METHOD_KEY,
		APPLICATION_DOCUMENTIZE_KEY,
		APPLICATION_DOCUMENTIZE_FILE_KEY,
		APPLICATION_ORGANIZE_IMPORTS_KEY,
		EDITOR_GOTO_DEFINITION_KEY,
		EDITOR_GOTO_SYMBOL_KEY,
		EDITOR_GOTO_CLASS_KEY,
		EDITOR_GOTO_LINE_KEY,
		EDITOR_GOTO_NEXT_DECLARATION_KEY,
		EDITOR_GOTO_PREVIOUS_DECLARATION_KEY,
		EDITOR_GOTO_NEXT_ERROR_KEY,
		EDITOR_GOTO_PREVIOUS_ERROR_KEY,
		EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY,
		EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY,
		EDITOR_GOTO_NEXT_TODO_KEY,
		EDITOR_GOTO_PREVIOUS_TODO_KEY,
		EDITOR_TOGGLE_BOOKMARK_KEY,
		EDITOR_GOTO_NEXT_BOOKMARK_KEY,
		EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY,
		EDITOR_GOTO_NEXT_POS,
		EDITOR_GOTO_PREVIOUS_POS,
		EDITOR_MATCHING_PAREN_KEY,
		EDITOR_GOTO_NEXT_FILE,
		EDITOR_GOTO_PREVIOUS_FILE,
		EDITOR_EMACS_KILL_LINE,
		EDITOR_REPLACE_DIALOG_KEY,
		EDITOR_SEARCH_DIALOG_KEY,
		EDITOR_FIND_NEXT_KEY,
		EDITOR_FIND_PREVIOUS_KEY,
		APPLICATION_SEARCH_PROJECT_KEY,
		APPLICATION_REPLACE_IN_PROJECT_KEY,
		APPLICATION_FIND_USAGES_KEY,
		APPLICATION_FIND_EXTENDED_USAGES_KEY,
		APPLICATION_OPEN_FILE_KEY,
		APPLICATION_CHOOSE_FILE_KEY,
		APPLICATION_SAVE_KEY,
		APPLICATION_SAVE_ALL_KEY,
		APPLICATION_CLOSE_KEY,
		APPLICATION_CLOSE_ALL_KEY,
		APPLICATION_PRINT_FILE_KEY,
		APPLICATION_SHOW_FILEBROWSER_KEY,
		APPLICATION_SHOW_PROJECTBROWSER_KEY,
		APPLICATION_SHOW_SOURCEBROWSER_KEY,
		APPLICATION_SHOW_DEBUGBROWSER_KEY,
		APPLICATION_SHOW_OUTPUTBROWSER_KEY,
		APPLICATION_SHOW_TOOLBROWSER_KEY,
		APPLICATION_SHOW_SEARCHBROWSER_KEY,
		APPLICATION_SHOW_TODOBROWSER_KEY,
		APPLICATION_SHOW_INSPECTIONBROWSER_KEY,
		APPLICATION_SHOW_ERRORBROWSER_KEY,
		APPLICATION_SHOW_PREFERENCES_DIALOG_KEY,
		NEW_APPLICATION_SPLIT_EDITOR_KEY,
		APPLICATION_SHOW_BARS,
		APPLICATION_SELECT_PREVIOUS_FILE,
		APPLICATION_SELECT_PREVIOUS_FILE_2,
		APPLICATION_SELECT_PREVIOUS_FILE_3,
		APPLICATION_SELECT_PREVIOUS_FILE_4,
		APPLICATION_SELECT_PREVIOUS_FILE_5,
		APPLICATION_SELECT_PREVIOUS_FILE_6,
		APPLICATION_SELECT_PREVIOUS_FILE_7,
		APPLICATION_SELECT_PREVIOUS_FILE_8,
		APPLICATION_SELECT_PREVIOUS_FILE_9,
		APPLICATION_CHOOSE_PROJECT_KEY,
		APPLICATION_UPDATE_KEY,
		APPLICATION_EXIT_KEY,
		APPLICATION_MINIMIZE_MAIN_WINDOW_KEY,
		APPLICATION_CLOSE_CURRENT_DIALOG_KEY,
		APPLICATION_BUILD_KEY,
		APPLICATION_REBUILD_KEY,
		APPLICATION_EXECUTE_KEY,
		APPLICATION_STOP_KEY,
		DEBUGGER_EXECUTE_KEY,
		DEBUGGER_REPLACE_MODIFIED_CLASSES,
		DEBUGGER_RUN_TO_CURSOR_KEY,
		DEBUGGER_BREAK_KEY,
		DEBUGGER_TOGGLE_BREAKPOINT_KEY,
		DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY,
		DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY,
		DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY,
		DEBUGGER_STEP_INTO_KEY,
		DEBUGGER_STEP_OVER_KEY,
		DEBUGGER_STEP_OUT_KEY,
		APPLICATION_CLOSE_CURRENT_WINDOW_KEY,
		MEMBER_HELPER_UP_KEY,
		MEMBER_HELPER_DOWN_KEY,
		MEMBER_HELPER_PAGE_UP_KEY,
		MEMBER_HELPER_PAGE_DOWN_KEY,
		MEMBER_HELPER_INSERT_KEY
	};
	/**
	 * This returns the internal array itself, not a copy. Writing into the result changes what
	 * later calls and findByName see.
	 */
	public static ShortcutKey[] getAllKeys() {
		// The result has length 148, and index i holds the key whose value is i. For example,
		// getAllKeys()[13] is EDITOR_SELECT_UP_KEY and getAllKeys()[147] is
		// MEMBER_HELPER_INSERT_KEY.
		return ALL_KEYS;
	}
	/**
	 * This is a linear scan of 148 entries that returns the first key whose name equals the
	 * argument. The match is exact and case-sensitive.
	 */
	public static ShortcutKey findByName(String name) {
		// The scan runs in value order, so EDITOR_UP_KEY matches on the first comparison and
		// MEMBER_HELPER_INSERT_KEY only on the 148th. Since no two declared names are equal, the
		// first match is the only one.
		for (ShortcutKey key:ALL_KEYS) {
			// equals is called on the stored name, not on the argument. A null argument therefore
			// matches nothing and ends in the IllegalArgumentException below, instead of a
			// NullPointerException. A lowercase string such as editor_up_key also fails, because
			// the comparison is case-sensitive.
			if(key.getName().equals(name))
				return key;
		}
		// An unknown name throws IllegalArgumentException with no message rather than returning
		// null.
		throw new IllegalArgumentException();
	}
}
