/*
 * Keeps, for each key from ShortcutKey.getAllKeys(), a list of alternative bindings, where each
 * binding is a list of key strokes. The map is filled from three sources. The constructor seeds an
 * entry per key. loadDefaultBindings appends single strokes read from a Configuration and then
 * pins Ctrl+digit strokes. loadBindings replaces entries from XML Action elements and then applies
 * hard-coded fallbacks. saveBindings writes the same Action/KeyBinding/KeyStroke structure that
 * loadBindings reads, and loadProfiles builds a separate Keymap per Profile element, recording
 * each one that loads by name. setBindings stores each list wrapped as unmodifiable, which is why
 * bindFromResource copies a key's list before appending to it.
 */
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class that defines a collection of shortcut-keys. Each shortcut-key can
 * be bound to one or more keystrokes.
 *
 * Source file name : Keymap.java
 *
 * Purpose of Keymap :
 * * Manage Shortcut-Keys (in languages other than Java this could also be
 *   known as Accellerator Keys)
 *
 * Role of Keymap :
 * * Wrapper class that manages the loading and saving of Shortcut-Keys to and
 *   from an instance of Configuration. Also provides the rest of the code
 *   access to the current shortcut keys for each ShortcutKey type.
 *
 * Classes used by Keymap:
 * * Configuration :
 *   Used to load the default shortcut keys.
 * * HashMap :
 *   Used to store the list of ShortcutKeys and how they relate to Keystrokes.
 *
 * @see ShortcutKey
 * @see Configuration
 * @see HashMap
 */
public class Keymap {

    //{{{ Private members
    private HashMap bindings;
    /**
     * Names of the profiles that loaded, in the order their Profile elements appeared; kept next
     * to profiles because a HashMap gives no order.
     */
    private ArrayList profileNames = new ArrayList();
    /**
     * Maps a profile name to its own Keymap built by loadProfiles; those Keymaps are separate
     * objects and share nothing with this map's bindings.
     */
    private HashMap profiles = new HashMap();
    //}}}

    //{{{ Constructor
    /**
     * Create an empty keymap.
     */
    public Keymap() {
        // Reset all key-bindings to empty lists.

        this.bindings = new HashMap();

        // Seeding an entry for each key from getAllKeys lets later code call addAll, size() or
        // iterate on bindings.get(key) for those keys without a null check; bindFromResource,
        // saveBindings and the fallback checks in loadBindings all rely on this.
        ShortcutKey[] keys = ShortcutKey.getAllKeys();

        for (int i = 0; i < keys.length; i++) {
            ShortcutKey key = keys[i];
            // This value is stored directly, not through setBindings; this class only ever
            // replaces an entry and never changes a stored list in place, so bindFromResource
            // copies it before adding.
            bindings.put(key, Sorting.emptyList());
        }
    }
    //}}}

    //{{{ loadDefaultBindings() method
    /**
     * Load the default keybindings.
     *
     * @param settings The configuration to use for the default key-bindings.
     */
    public void loadDefaultBindings(Configuration settings) {
        // Each call appends to the key's current list rather than replacing it, so running this
        // after loadBindings adds the defaults to the loaded bindings. Running it twice adds
        // nothing new, because a repeated single stroke is skipped. Each resource name is the
        // constant's own name, with one exception further down.
        bindFromResource(settings, ShortcutKey.EDITOR_UP_KEY,
                         "EDITOR_UP_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_DOWN_KEY,
                         "EDITOR_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_PAGE_UP_KEY,
                         "EDITOR_PAGE_UP_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_PAGE_DOWN_KEY,
                         "EDITOR_PAGE_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_LEFT_KEY,
                         "EDITOR_LEFT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_RIGHT_KEY,
                         "EDITOR_RIGHT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_WORD_LEFT_KEY,
                         "EDITOR_WORD_LEFT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_WORD_RIGHT_KEY,
                         "EDITOR_WORD_RIGHT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_HOME_KEY,
                         "EDITOR_HOME_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_PLAIN_HOME_KEY,
                         "EDITOR_PLAIN_HOME_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_END_KEY,
                         "EDITOR_END_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_TEXT_BEGIN_KEY,
                         "EDITOR_TEXT_BEGIN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_TEXT_END_KEY,
                         "EDITOR_TEXT_END_KEY");

        // The selecting variants are read from their own resources; none is derived from the plain
        // movement keys above, so each must be configured separately.
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_UP_KEY,
                         "EDITOR_SELECT_UP_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_DOWN_KEY,
                         "EDITOR_SELECT_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_PAGE_UP_KEY,
                         "EDITOR_SELECT_PAGE_UP_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_PAGE_DOWN_KEY,
                         "EDITOR_SELECT_PAGE_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_LEFT_KEY,
                         "EDITOR_SELECT_LEFT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_RIGHT_KEY,
                         "EDITOR_SELECT_RIGHT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_WORD_LEFT_KEY,
                         "EDITOR_SELECT_WORD_LEFT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_WORD_RIGHT_KEY,
                         "EDITOR_SELECT_WORD_RIGHT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_HOME_KEY,
                         "EDITOR_SELECT_HOME_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_PLAIN_HOME_KEY,
                         "EDITOR_SELECT_PLAIN_HOME_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_END_KEY,
                         "EDITOR_SELECT_END_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_TEXT_BEGIN_KEY,
                         "EDITOR_SELECT_TEXT_BEGIN_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_TEXT_END_KEY,
                         "EDITOR_SELECT_TEXT_END_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_SELECT_ALL_KEY,
                         "EDITOR_SELECT_ALL_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_ENTER_KEY,
                         "EDITOR_ENTER_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_BACKSPACE_KEY,
                         "EDITOR_BACKSPACE_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_DELETE_KEY,
                         "EDITOR_DELETE_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_DELETE_WORD_LEFT_KEY,
                         "EDITOR_DELETE_WORD_LEFT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_DELETE_WORD_RIGHT_KEY,
                         "EDITOR_DELETE_WORD_RIGHT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_DELETE_LINE_KEY,
                         "EDITOR_DELETE_LINE_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_EMACS_KILL_LINE,
                         "EDITOR_EMACS_KILL_LINE");
        bindFromResource(settings, ShortcutKey.EDITOR_INSERT_TAB_KEY,
                         "EDITOR_INSERT_TAB_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_CUT_KEY,
                         "EDITOR_CUT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_COPY_KEY,
                         "EDITOR_COPY_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_PASTE_KEY,
                         "EDITOR_PASTE_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_PASTE_RECENT_KEY,
                         "EDITOR_PASTE_RECENT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_REMOVE_SELECTION_KEY,
                         "EDITOR_REMOVE_SELECTION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_UNDO_KEY,
                         "EDITOR_UNDO_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_REDO_KEY,
                         "EDITOR_REDO_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_TOGGLE_OVERWRITE_MODE_KEY,
                         "EDITOR_TOGGLE_OVERWRITE_MODE_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_INDENT_SELECTION_KEY,
                         "EDITOR_INDENT_SELECTION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_UNINDENT_SELECTION_KEY,
                         "EDITOR_UNINDENT_SELECTION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_AUTO_INDENT_SINGLE_LINE_KEY,
                         "EDITOR_AUTO_INDENT_SINGLE_LINE_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_AUTO_INDENT_ALL_TEXT_KEY,
                         "EDITOR_AUTO_INDENT_ALL_TEXT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_COMMENT_SELECTION_KEY,
                         "EDITOR_COMMENT_SELECTION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_UNCOMMENT_SELECTION_KEY,
                         "EDITOR_UNCOMMENT_SELECTION_KEY");

        // First of two resources that feed COMPLETE_MEMBER_ACCESS_KEY; see the next call.
        bindFromResource(settings, ShortcutKey.COMPLETE_MEMBER_ACCESS_KEY,
                         "COMPLETE_MEMBER_ACCESS_KEY");
        // Same key, different resource. Because bindFromResource appends, the key ends with two
        // alternative bindings, e.g. [[a], [b]] for strokes a and b, or just [[a]] if both
        // resources give the same stroke.
        bindFromResource(settings, ShortcutKey.COMPLETE_MEMBER_ACCESS_KEY,
                         "ALTERNATE_COMPLETE_MEMBER_ACCESS_KEY");
        bindFromResource(settings, ShortcutKey.COMPLETE_TYPE_KEY,
                         "COMPLETE_TYPE_KEY");
        bindFromResource(settings, ShortcutKey.SHOW_HELPER_KEY,
                         "SHOW_HELPER_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_INSERT_CODE_TEMPLATE_KEY,
                         "EDITOR_INSERT_CODE_TEMPLATE_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_RENAME_IDENTIFIER_KEY,
                         "APPLICATION_RENAME_IDENTIFIER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_MOVE_CLASSES_KEY,
                         "APPLICATION_MOVE_CLASSES_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_EXTRACT_METHOD_KEY,
                         "APPLICATION_EXTRACT_METHOD_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_INTRODUCEVARIABLE_METHOD_KEY,
                         "APPLICATION_INTRODUCEVARIABLE_METHOD_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SURROUND_WITH_TRYCATCH_KEY,
                         "APPLICATION_SURROUND_WITH_TRYCATCH_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY,
                         "APPLICATION_CREATE_SETTERS_AND_GETTERS_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_CREATE_CONSTRUCTOR_KEY,
                         "APPLICATION_CREATE_CONSTRUCTOR_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_IMPLEMENT_METHODS_KEY,
                         "APPLICATION_IMPLEMENT_METHODS_KEY");
        bindFromResource(settings, ShortcutKey.OVERRIDE_METHOD_KEY,
                         "OVERRIDE_METHOD_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_DOCUMENTIZE_KEY,
                         "APPLICATION_DOCUMENTIZE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_DOCUMENTIZE_FILE_KEY,
                         "APPLICATION_DOCUMENTIZE_FILE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_ORGANIZE_IMPORTS_KEY,
                         "APPLICATION_ORGANIZE_IMPORTS_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_DEFINITION_KEY,
                         "EDITOR_GOTO_DEFINITION_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_SYMBOL_KEY,
                         "EDITOR_GOTO_SYMBOL_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_CLASS_KEY,
                         "EDITOR_GOTO_CLASS_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_LINE_KEY,
                         "EDITOR_GOTO_LINE_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_DECLARATION_KEY,
                         "EDITOR_GOTO_NEXT_DECLARATION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_DECLARATION_KEY,
                         "EDITOR_GOTO_PREVIOUS_DECLARATION_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_ERROR_KEY,
                         "EDITOR_GOTO_NEXT_ERROR_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_ERROR_KEY,
                         "EDITOR_GOTO_PREVIOUS_ERROR_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY,
                         "EDITOR_GOTO_NEXT_INSPECTION_RESULT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY,
                         "EDITOR_GOTO_PREVIOUS_INSPECTION_RESULT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_TODO_KEY,
                         "EDITOR_GOTO_NEXT_TODO_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_TODO_KEY,
                         "EDITOR_GOTO_PREVIOUS_TODO_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_TOGGLE_BOOKMARK_KEY,
                         "EDITOR_TOGGLE_BOOKMARK_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_BOOKMARK_KEY,
                         "EDITOR_GOTO_NEXT_BOOKMARK_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY,
                         "EDITOR_GOTO_PREVIOUS_BOOKMARK_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_POS,
                         "EDITOR_GOTO_NEXT_POS");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_POS,
                         "EDITOR_GOTO_PREVIOUS_POS");
        bindFromResource(settings, ShortcutKey.EDITOR_MATCHING_PAREN_KEY,
                         "EDITOR_MATCHING_PAREN_KEY");

        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_NEXT_FILE,
                         "EDITOR_GOTO_NEXT_FILE");
        bindFromResource(settings, ShortcutKey.EDITOR_GOTO_PREVIOUS_FILE,
                         "EDITOR_GOTO_PREVIOUS_FILE");

        bindFromResource(settings, ShortcutKey.EDITOR_REPLACE_DIALOG_KEY,
                         "EDITOR_REPLACE_DIALOG_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_SEARCH_DIALOG_KEY,
                         "EDITOR_SEARCH_DIALOG_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_FIND_NEXT_KEY,
                         "EDITOR_FIND_NEXT_KEY");
        bindFromResource(settings, ShortcutKey.EDITOR_FIND_PREVIOUS_KEY,
                         "EDITOR_FIND_PREVIOUS_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_SEARCH_PROJECT_KEY,
                         "APPLICATION_SEARCH_PROJECT_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_REPLACE_IN_PROJECT_KEY,
                         "APPLICATION_REPLACE_IN_PROJECT_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_FIND_USAGES_KEY,
                         "APPLICATION_FIND_USAGES_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_FIND_EXTENDED_USAGES_KEY,
                         "APPLICATION_FIND_EXTENDED_USAGES_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_OPEN_FILE_KEY,
                         "APPLICATION_OPEN_FILE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_CHOOSE_FILE_KEY,
                         "APPLICATION_CHOOSE_FILE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SAVE_KEY,
                         "APPLICATION_SAVE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SAVE_ALL_KEY,
                         "APPLICATION_SAVE_ALL_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_CLOSE_KEY,
                         "APPLICATION_CLOSE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_CLOSE_ALL_KEY,
                         "APPLICATION_CLOSE_ALL_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_PRINT_FILE_KEY,
                         "APPLICATION_PRINT_FILE_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_FILEBROWSER_KEY,
                         "APPLICATION_SHOW_FILEBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_PROJECTBROWSER_KEY,
                         "APPLICATION_SHOW_PROJECTBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_SOURCEBROWSER_KEY,
                         "APPLICATION_SHOW_SOURCEBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_DEBUGBROWSER_KEY,
                         "APPLICATION_SHOW_DEBUGBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_OUTPUTBROWSER_KEY,
                         "APPLICATION_SHOW_OUTPUTBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_TOOLBROWSER_KEY,
                         "APPLICATION_SHOW_TOOLBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_SEARCHBROWSER_KEY,
                         "APPLICATION_SHOW_SEARCHBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_TODOBROWSER_KEY,
                         "APPLICATION_SHOW_TODOBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_INSPECTIONBROWSER_KEY,
                         "APPLICATION_SHOW_INSPECTIONBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_ERRORBROWSER_KEY,
                         "APPLICATION_SHOW_ERRORBROWSER_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_PREFERENCES_DIALOG_KEY,
                         "APPLICATION_SHOW_PREFERENCES_DIALOG_KEY");

        bindFromResource(settings, ShortcutKey.NEW_APPLICATION_SPLIT_EDITOR_KEY,
                         "NEW_APPLICATION_SPLIT_EDITOR_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_SHOW_BARS,
                         "APPLICATION_SHOW_BARS");

        bindFromResource(settings, ShortcutKey.APPLICATION_CHOOSE_PROJECT_KEY,
                         "APPLICATION_CHOOSE_PROJECT_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_UPDATE_KEY,
                         "APPLICATION_UPDATE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_EXIT_KEY,
                         "APPLICATION_EXIT_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_BUILD_KEY,
                         "APPLICATION_BUILD_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_REBUILD_KEY,
                         "APPLICATION_REBUILD_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_EXECUTE_KEY,
                         "APPLICATION_EXECUTE_KEY");
        bindFromResource(settings, ShortcutKey.APPLICATION_STOP_KEY,
                         "APPLICATION_STOP_KEY");

        bindFromResource(settings, ShortcutKey.DEBUGGER_EXECUTE_KEY,
                         "DEBUGGER_EXECUTE_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_REPLACE_MODIFIED_CLASSES,
                         "DEBUGGER_REPLACE_MODIFIED_CLASSES");
        bindFromResource(settings, ShortcutKey.DEBUGGER_RUN_TO_CURSOR_KEY,
                         "DEBUGGER_RUN_TO_CURSOR_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_BREAK_KEY,
                         "DEBUGGER_BREAK_KEY");

        bindFromResource(settings, ShortcutKey.DEBUGGER_TOGGLE_BREAKPOINT_KEY,
                         "DEBUGGER_TOGGLE_BREAKPOINT_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY,
                         "DEBUGGER_ENABLE_ALL_BREAKPOINTS_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY,
                         "DEBUGGER_DISABLE_ALL_BREAKPOINTS_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY,
                         "DEBUGGER_REMOVE_ALL_BREAKPOINTS_KEY");

        bindFromResource(settings, ShortcutKey.DEBUGGER_STEP_INTO_KEY,
                         "DEBUGGER_STEP_INTO_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_STEP_OVER_KEY,
                         "DEBUGGER_STEP_OVER_KEY");
        bindFromResource(settings, ShortcutKey.DEBUGGER_STEP_OUT_KEY,
                         "DEBUGGER_STEP_OUT_KEY");

        bindFromResource(settings, ShortcutKey.APPLICATION_CLOSE_CURRENT_WINDOW_KEY,
                         "APPLICATION_CLOSE_CURRENT_WINDOW_KEY");

        // These five come from settings here; loadBindings separately forces plain Up, Down, Page
        // Up, Page Down and Enter onto them whenever the loaded map leaves MEMBER_HELPER_UP_KEY
        // empty.
        bindFromResource(settings, ShortcutKey.MEMBER_HELPER_UP_KEY,
                         "MEMBER_HELPER_UP_KEY");
        bindFromResource(settings, ShortcutKey.MEMBER_HELPER_DOWN_KEY,
                         "MEMBER_HELPER_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.MEMBER_HELPER_PAGE_UP_KEY,
                         "MEMBER_HELPER_PAGE_UP_KEY");
        bindFromResource(settings, ShortcutKey.MEMBER_HELPER_PAGE_DOWN_KEY,
                         "MEMBER_HELPER_PAGE_DOWN_KEY");
        bindFromResource(settings, ShortcutKey.MEMBER_HELPER_INSERT_KEY,
                         "MEMBER_HELPER_INSERT_KEY");

        // Make change tab use CTRL-1, CTRL-2, etc
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK)
                    )));
    	// Like the call above it, this goes through setBindings, which replaces the whole list.
    	// Each of the nine select-previous-file keys therefore ends with exactly one binding, Ctrl
    	// plus its digit, and anything an earlier load gave it is dropped.
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_2,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_3,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_4,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_5,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_6,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_7,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_8,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_MASK)
                    )));
    	setBindings(ShortcutKey.APPLICATION_SELECT_PREVIOUS_FILE_9,
                    Collections.singletonList(
                        Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.CTRL_MASK)
                    )));
    }
    //}}}

    //{{{ bindFromResource() method
    /**
     * Helper method to load a keybinding and add it to the current list.
     *
     * @param settings       The configuration to use for the new bindings.
     * @param key            The ShortcutKey that is being loaded.
     * @param resource       The Resource that the new KeyStroke is loaded from.
     */
    private void bindFromResource(Configuration settings, ShortcutKey key, String resource) {
        // The cast requires settings to hold a KeyStroke under this name; any other type throws
        // ClassCastException, and a null value fails at getKeyCode below.
        KeyStroke stroke = (KeyStroke) settings.getValue(resource);
        // Key code 0 is KeyEvent.VK_UNDEFINED, which is also what a stroke for a typed character
        // reports; such a value leaves the key's bindings untouched instead of binding it.
        if (stroke.getKeyCode() != 0) {
            // The stored list is normally the unmodifiable wrapper from setBindings, so its
            // bindings are copied into a fresh ArrayList before anything is added.
            ArrayList keyStrokes = new ArrayList();
            keyStrokes.addAll((List) bindings.get(key));
            // List equality compares elements, so this only matches an existing binding that is
            // exactly this one stroke; a longer sequence starting with it does not count, e.g.
            // [[x, y]] plus x gives [[x, y], [x]].
            if (!keyStrokes.contains(Collections.singletonList(stroke))) {
                keyStrokes.add(Collections.singletonList(stroke));
            }
            // Passing the grown copy through setBindings wraps it as unmodifiable again and
            // replaces the old entry.
            setBindings(key, keyStrokes);
        }
    }
    //}}}

    //{{{ loadProfiles() method
    /**
     * Loads the keybinding profiles found in the given XML element. A
     * profile that fails to load is skipped.
     *
     * @param configStream   The XML-stream (Element) that the profiles are
     *                       loaded from.
     */
    public void loadProfiles(Element configStream) {
		NodeList nl = XmlUtils.getChildElements(configStream, "Profile");

        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String name = e.getAttribute("name");
            // Each profile starts as a brand-new Keymap with only the constructor's seeded entries
            // and never receives loadDefaultBindings, so its keys hold only what its XML and the
            // fallbacks in loadBindings set.
            Keymap km = new Keymap();
            try {
                // The put and add run only after loadBindings returns, so a profile whose load
                // throws PacketException is in neither the map nor the name list. A repeated name
                // replaces the earlier Keymap in profiles but is appended again to profileNames.
                km.loadBindings(e);
                profiles.put(name, km);
                profileNames.add(name);
			}
		    catch (PacketException pe) {}
        }
    }
    //}}}

    //{{{ getProfileNames() method
    /**
     * Get the list of profile names.
     *
     * @return The list of profile names (as a List)
     */
    public List getProfileNames() {
        // Returns the internal list itself, so a caller that changes it changes this Keymap's name
        // list; entries are in load order.
        return this.profileNames;
    }
    //}}}

    //{{{ getProfile() method
    /**
     * Get a key-profile that was loaded.
     *
     * @param profileName    The name of the key-profile to return.
     *
     * @return The Keymap for that profile.
     */
    public Keymap getProfile(String profileName) {
        // Plain HashMap lookup: null for a name that never loaded, including one whose profile
        // threw while loading.
        return (Keymap)(profiles.get(profileName));
    }
    //}}}

    //{{{ loadBindings() method
    /**
     * This method loads each binding from the XML stream (of type Element).
     * This means that if there is an error, some of the bindings may be
     * loaded while others may not be.
     *
     * @param configStream   The XML-stream (Element) that contains the
     *                       configuration.
     *
     * @throws PacketException A PacketException will be thrown if there
     *                         was an error while loading the keybindings.
     */
    public void loadBindings(Element configStream) throws PacketException {
		// Each Action element names one ShortcutKey and fully replaces that key's bindings; keys
		// with no Action element keep whatever they held before this call.
		NodeList nl = XmlUtils.getChildElements(configStream, "Action");

        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String name = e.getAttribute("name");

            NodeList keyBindings = XmlUtils.getChildElements(e, "KeyBinding");

            // Each KeyBinding child becomes one alternative binding holding its KeyStroke children
            // in document order; an Action with no KeyBinding children yields an empty set and so
            // clears the key.
            ArrayList bindingSet = new ArrayList();
            for (int c = 0; c < keyBindings.getLength(); c++) {
                NodeList keyStrokes = XmlUtils.getChildElements((Element) keyBindings.item(c), "KeyStroke");
                ArrayList singleBinding = new ArrayList();
                for (int k = 0; k < keyStrokes.getLength(); k++) {
					// Strokes are read before the name is resolved at findByName, so an exception
					// from readKeyStroke ends the whole load even inside an Action whose name
					// would have been skipped.
					singleBinding.add(XmlUtils.readKeyStroke((Element) keyStrokes.item(k)));
				}
				bindingSet.add(singleBinding);
            }

            try {
                // The put only runs once findByName returns, so an unknown name leaves the map
                // unchanged rather than storing anything under a missing key.
                bindings.put(ShortcutKey.findByName(name), bindingSet);
            }
            catch (IllegalArgumentException iae) {
				// Don't try to load this ShortcutKey as it doesn't exist
            }
		}

        // Hard-coded fallback bindings for keys that were left without any
        if (((java.util.List) bindings.get(ShortcutKey.MEMBER_HELPER_UP_KEY)).size() == 0) {
            // Only the up key is tested, but all five member-helper keys are replaced when it is
            // empty. For example, XML that binds MEMBER_HELPER_DOWN_KEY to J but omits
            // MEMBER_HELPER_UP_KEY ends with down bound to the plain Down arrow, not J. A modifier
            // mask of 0 means the stroke fires with no modifier held.
            setBindings(ShortcutKey.MEMBER_HELPER_UP_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)
                        )));
            setBindings(ShortcutKey.MEMBER_HELPER_DOWN_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)
                        )));
            setBindings(ShortcutKey.MEMBER_HELPER_PAGE_UP_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0)
                        )));
            setBindings(ShortcutKey.MEMBER_HELPER_PAGE_DOWN_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0)
                        )));
            setBindings(ShortcutKey.MEMBER_HELPER_INSERT_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
                        )));
        }

        // Checked on its own, independent of the member-helper test. loadDefaultBindings sets
        // nothing for this key, so this is the only place in this class that gives it a stroke,
        // plain Escape.
        if (((java.util.List) bindings.get(ShortcutKey.APPLICATION_CLOSE_CURRENT_DIALOG_KEY)).size() == 0) {
            setBindings(ShortcutKey.APPLICATION_CLOSE_CURRENT_DIALOG_KEY,
                        Collections.singletonList(
                            Collections.singletonList(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
                        )));
        }
    }
    //}}}

    //{{{ saveBindings() method
    /**
     * Saves the current keybindings into the given document using the given
     * element as a parent-node.
     *
     * @param configStream   The XML-stream (Element) that is used to store the
     *                       configuration.
     */
    public void saveBindings(Element configStream) {
		// New elements must be created by the document that owns configStream before they can be
		// appended to it, hence getOwnerDocument.
		Document d = configStream.getOwnerDocument();
        // Iterates getAllKeys rather than the map, so the output follows that array's order and
        // includes keys without bindings as empty Action elements; loading such a file back clears
        // those keys.
        for (ShortcutKey key : ShortcutKey.getAllKeys()) {
            Element e = d.createElement("Action");
            // loadBindings resolves this attribute with ShortcutKey.findByName, so a saved Action
            // only reads back if toString yields a name findByName accepts; otherwise that Action
            // is dropped on load.
            e.setAttribute("name", key.toString());
            configStream.appendChild(e);

			// The casts are unchecked: each stored value must be a list of lists of KeyStroke, as
			// setBindings documents, or a ClassCastException surfaces while iterating. Each inner
			// list becomes one KeyBinding element.
			for (List singleBinding : (List<List>)bindings.get(key)) {
                Element b = d.createElement("KeyBinding");
                e.appendChild(b);
                // Strokes are written in list order and loadBindings reads them back in document
                // order, so a multi-stroke sequence keeps its order through a save and load.
                for (KeyStroke ks : (List<KeyStroke>)singleBinding) {
                    Element ba = d.createElement("KeyStroke");
                    XmlUtils.writeKeyStroke(ba, ks);
                    b.appendChild(ba);
                }
            }
        }
    }
    //}}}

    //{{{ getBindings() method
    /**
     * Returns the keystrokes bound to the given shortcut key.
     *
     * @param key            The ShortcutKey to find the bound keystrokes for.
     *
     * @return A list of all bindings currently set for the given
     *         ShortcutKey. Each binding is a list of KeyStrokes.
     */
    public List getBindings(ShortcutKey key) {
        // Returns null for a key with no entry; a list stored through setBindings throws
        // UnsupportedOperationException if the caller tries to change it.
        return (java.util.List) bindings.get(key);
    }
    //}}}

    //{{{ setBindings() method
    /**
     * Sets the bindings for the given shortcut key. A shortcut-key can contain
     * one or more keystrokes to be bound to. This means that the list of bindings
     * for that key should be a list containing a list of KeyStrokes. For
     * example <code>List(List(ks))</code> would bind a single shortcut key to
     * key stroke <code>ks</code>. <code>List(List(ks1)
     * List(ks2, ks3))</code> would bind shortcut key to <code>ks1</code> or
     * the sequence <code>ks2</code> and <code>ks3</code>.
     *
     * @param key            The ShortcutKey that is being set.
     * @param bindings       The list of lists of KeyStrokes.
     */
    public void setBindings(ShortcutKey key, List bindings) {
        // Replaces the key's whole list with no merge, which is why bindFromResource builds the
        // combined list itself before calling this.
        this.bindings.put(key, Collections.unmodifiableList(bindings));
    }
    //}}}

}
