/*
 * Matches typed keystroke sequences ("chords") against bound key lists and runs the
 * highest-priority action that applies to the focused component. Keystrokes collect in
 * pendingKeys. A complete match runs an action and resets, and a prefix match waits for more keys.
 * While a prefix is pending, a focus listener on the component that had focus drops the sequence
 * if that component loses focus. An optional listener receives copies of the pending keys whenever
 * a prefix is reported or abandoned.
 */
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

public class KeyChordManager {
	
	private static KeyChordManager instance;
	/**
	 * Maps a key list to a SortedList of actions, or to null when the list is only a prefix of
	 * longer chords. Lookups use pendingKeys itself as the key, which relies on the equality of
	 * List contents.
	 */
	private HashMap 							chordMap 					= new HashMap();
	private ArrayList 						pendingKeys 				= new ArrayList();
	private Component 						lockedFocusOwner;
	/**
	 * Returns a negative value when the first action has the higher priority; priorities 5 and 2
	 * give 2 - 5 = -3.
	 */
	private Comparator						priorityComparator = new Comparator() {
		public int comparePriority(ChordAction arg0, ChordAction arg1) {
			return ((ChordAction)arg1).getPriority() - ((ChordAction)arg0).getPriority();
		}
		
		public int compare(Object o1, Object o2) {
			return comparePriority((ChordAction)o1, (ChordAction)o2);
		}
	};
	private FocusListener	focusLostListener = new FocusAdapter() {
		public void focusLost(FocusEvent e) {
			onFocusLost(KeyChordManager.this);
		}
	};
	private PendingChordListener	pendingListener;
	
	/**
	 * Creates the shared instance on the first call.
	 */
	public static KeyChordManager getInstance() {
		if (instance == null)
			instance = new KeyChordManager();
		return instance;
	}
	
	public KeyChordManager() {
		super();
	}
	
	public void setPendingListener(PendingChordListener listener) {
		this.pendingListener = listener;
	}
	
	public boolean hasPendingKeys() {
		return this.pendingKeys.size() > 0;
	}
	
	/**
	 * Returns true when the keystroke was consumed as part of a chord. Key releases, undefined key
	 * codes and bare modifier presses are ignored, so pressing Ctrl before K does not break a
	 * sequence.
	 */
	public boolean processKeyStroke(KeyStroke keyStroke) {
		final KeyStroke 			ks 		= keyStroke;
		
		if ((!ks.isOnKeyRelease()) && ks.getKeyCode() != KeyEvent.VK_UNDEFINED) {
			switch (ks.getKeyCode()) {
			 case KeyEvent.VK_SHIFT:
			 case KeyEvent.VK_CONTROL:
			 case KeyEvent.VK_ALT:
			 case KeyEvent.VK_META:
				return false;
			 default:
				break;
			}
			Component 				keydispatcher 		= KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			
			// The key is added before the lookup so that the whole sequence typed so far is
			// matched.
			this.pendingKeys.add((Object)ks);
			if (this.chordMap.containsKey(this.pendingKeys)) {
				final SortedList 		set 		= (SortedList)this.chordMap.get(this.pendingKeys);
				
				// a null entry marks a prefix of a longer chord
				if (set == null) {
					// The focus owner is pinned only on the first prefix key; later prefix keys
					// keep the same component.
					if (KeyChordManager.this.lockedFocusOwner == null) {
						KeyChordManager.this.lockedFocusOwner = keydispatcher;
						
						KeyChordManager.this.lockedFocusOwner.addFocusListener(this.focusLostListener);
					}
					if (this.pendingListener != null)
						this.pendingListener.onPendingChord((List)KeyChordManager.this.pendingKeys.clone());
					return true;
				}
				// The first action in list order that applies wins. Pending keys are cleared
				// before execute, so the action starts from an empty sequence.
				for (int i = 0; i < set.size(); i++) {
					ChordAction 			action 		= (ChordAction)set.elementAt(i);
					
					if (action.isApplicableTo(keydispatcher)) {
						clearPendingKeys();
						action.execute(keydispatcher);
						return true;
					}
				}
			}
			// When no chord matches, or no action applies, the sequence is dropped and the key is
			// not consumed. With Ctrl+K Ctrl+C bound, typing Ctrl+K then X clears the sequence and
			// returns false for X.
			clearPendingKeys();
			return false;
		}
		return false;
	}
	
	private void clearPendingKeys() {
		this.pendingKeys.clear();
		// The listener is told only if a prefix had pinned a focus owner, and it then receives an
		// empty list.
		if (this.lockedFocusOwner != null) {
			this.lockedFocusOwner.removeFocusListener(this.focusLostListener);
			this.lockedFocusOwner = null;
			if (this.pendingListener != null)
				this.pendingListener.onPendingChord((List)this.pendingKeys.clone());
		}
	}
	
	public static void onFocusLost(KeyChordManager owner) {
		owner.clearPendingKeys();
	}
	
	public void bindAction(List caps, ChordAction action) {
		Iterator<List> 			ai 		= caps.iterator();
		
		while (ai.hasNext()) {
			final List<?> 			key 		= (List)ai.next();
			
			bindChord(key, action);
		}
	}
	
	/**
	 * A chord is ignored if it is already a prefix of a longer chord, or if any of its own
	 * prefixes is already a full chord. Otherwise the action joins the chord's list and each
	 * proper prefix is marked null. Binding [A,B] stores [A]→null; binding [A] later is then
	 * ignored, and so is [A,B,C].
	 */
	private void bindChord(List key, ChordAction action) {
		this.pendingKeys.clear();
		if (this.chordMap.containsKey(key) && (SortedList)this.chordMap.get(key) == null)
			return;
		for (int i = key.size() - 1; i >= 1; i--) {
			List<Object> 				subkey 		= key.subList(0, i);
			
			if ((SortedList)this.chordMap.get(subkey) != null)
				return;
		}
		if (!this.chordMap.containsKey(key))
			this.chordMap.put((Object)key, (Object)new SortedList(this.priorityComparator));
		((SortedList)this.chordMap.get(key)).insertSorted(action);
		for (int i = key.size() - 1; i >= 1; i--) {
			List 				subkey 		= key.subList(0, i);
			
			if (!this.chordMap.containsKey(subkey))
				this.chordMap.put(subkey, null);
		}
	}
	
	public void clearAll() {
		this.pendingKeys.clear();
		this.chordMap.clear();
	}
}
