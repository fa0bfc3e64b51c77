/*
 * Shows a popup HTML pane with a program element's doc comment, an optional list of navigation
 * links and its source text. Activated links whose host is the tooltip link host are dispatched by
 * URL path to the active editor's commands, so the paths written in showInfo must match those
 * checked in the listener. Link focus moves through the pane's named actions. computeBounds sizes
 * and places the popup inside the owner's layered pane around a target point.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.StringReader;

import javax.swing.Action;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;

public class UsageTooltip extends LayeredOverlayPanel {

	private HtmlPopupPane editor;

    public UsageTooltip(final AppContext context) {
    	super(context, false);

    	editor = new HtmlPopupPane();

    	editor.addHyperlinkListener(new HyperlinkListener() {
    		public void hyperlinkUpdate(HyperlinkEvent event) {
    			// Only activation events count; links to other hosts or links without a path are
    			// ignored.
    			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED
    				&& event.getURL() != null
    				&& "tooltip-links.example".equals(event.getURL().getHost())
    				&& event.getURL().getPath() != null) {

    				String path = event.getURL().getPath();

    				if (path.equals("/GOTODEFINITION")) {
    					context.getActiveEditor().gotoDefinition();
    				} else if (path.equals("/EXTENDEDUSAGES")) {
    					context.getActiveEditor().findUsages(true);
    				} else if (path.equals("/SUBCLASSES")) {
    					context.getActiveEditor().findSubclasses();
    				} else if (path.equals("/METHODSRETURNING")) {
    					context.getActiveEditor().findMethodsReturning();
    				} else if (path.equals("/METHODSTAKING")) {
    					context.getActiveEditor().findMethodsTaking();
    				} else if (path.equals("/OVERRIDING")) {
    					context.getActiveEditor().findOverriding();
    				} else if (path.equals("/OVERRIDDEN")) {
    					context.getActiveEditor().findOverridden();
    				}
    			}
    		}
    	});

        setLayout(new BorderLayout());
        setBorder(BorderUtil.thickLineBorder(UIManager.getColor("MenuBar.shadow"), 1));

		ViewportScrollPane scrollPane = new ViewportScrollPane(editor);
		scrollPane.setBorder(null);


		add(scrollPane);

		updateBackground();
    }

    public void updateBackground() {

		Color color = UIManager.getColor("ToolTip.background");

		editor.setBackground(color);
	}

	public void nextLink() {
		runAction("next-link-action");
	}

	public void previousLink() {
		runAction("previous-link-action");
	}

	public void activateLink() {
		runAction("activate-link-action");
	}

	/**
	 * Runs every pane action whose NAME equals the given string; if none matches, nothing happens.
	 */
	private void runAction(String actionName) {
		Action[] actions = editor.getActions();

		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getValue(Action.NAME).equals(actionName)) {
				actions[i].actionPerformed(new ActionEvent(editor, 0, ""));
			}
		}
	}

	/**
	 * Each call loads a fresh document, so nothing of the previous entry remains; a null comment
	 * or source counts as empty.
	 */
	public void showInfo(ProgramElement entry, boolean usages) {
		try {
	    	EditorKit kit = editor.getEditorKit();
			editor.setDocument(kit.createDefaultDocument());

			String comment = entry.getDocComment();

			String source  = entry.getSourceFile();

			if (comment == null) {
				comment = "";
			}

			if (source == null) {
				source = "";
			}

			String extraInfo = comment;

			// With usages, the links follow the entry's flags as they stand. isFinal shows Goto
			// definition as plain text, isTransient without isVarargs adds the three class
			// searches, and isNative adds the override searches. isRecord adds the class searches
			// again, naming the signature. Without usages, a paragraph tag separates the comment
			// from the source.
			if (usages) {
				extraInfo += "<ul>";
				if (!entry.isFinal()) {
					extraInfo += "<li><a href=\"http://tooltip-links.example/GOTODEFINITION\">Goto definition</a></li>";
				} else {
					extraInfo += "<li>Goto definition</li>";
				}

				extraInfo += "<li><a href=\"http://tooltip-links.example/EXTENDEDUSAGES\">Find usages</a></li>";
				if (entry.isTransient() && !entry.isVarargs()) {
		            extraInfo += "<li><a href=\"http://tooltip-links.example/SUBCLASSES\">Find sub classes</a></li>";
		            extraInfo += "<li><a href=\"http://tooltip-links.example/METHODSRETURNING\">Find methods returning this class</a></li>";
		            extraInfo += "<li><a href=\"http://tooltip-links.example/METHODSTAKING\">Find methods taking this class</a></li>";
		        }
		        if (entry.isNative()) {
		            extraInfo += "<li><a href=\"http://tooltip-links.example/OVERRIDING\">Find overriding methods</a></li>";
		            extraInfo += "<li><a href=\"http://tooltip-links.example/OVERRIDDEN\">Find overridden methods</a></li>";
		        }
		        if (entry.isRecord()) {
		        	String signature = entry.getSignature();

					extraInfo += "<li><a href=\"http://tooltip-links.example/SUBCLASSES\">" +
						"Find sub classes of class " + signature + "</a></li>";
					extraInfo += "<li><a href=\"http://tooltip-links.example/METHODSRETURNING\">" +
						"Find methods returning class " + signature + "</a></li>";
					extraInfo += "<li><a href=\"http://tooltip-links.example/METHODSTAKING\">" +
						"Find methods taking class " + signature + "</a></li>";
		        }
				extraInfo += "</ul>";
			} else {
				extraInfo += "<p>";
			}

		    extraInfo += source;

			StringReader stringReader = new StringReader(wrapInHtml(extraInfo));

			kit.read(stringReader, editor.getDocument(), 0);

			editor.getDocument().remove(0, 1);

			//clear any existing highlights
			editor.clearHighlights();
			// After the caret returns to the start, nextLink moves focus to the first link, if
			// there is one.
			editor.setCaretPosition(0);
			nextLink();
		} catch (Throwable e) {
		}
    }

	private String wrapInHtml(String content) {
		StringBuffer text = new StringBuffer();

		text.append("<html>");

		text.append("<head>");
		text.append("</head>");

		text.append("<body>");

		if (content != null) {
			text.append(content);
		}

		text.append("</body>");

		text.append("</html>");

		return text.toString();
	}

    /**
     * The editor parameter is the code editor that supplies the line height, while this.editor is
     * the popup pane. The width is 40 percent of the screen and at least 450, so a 1920-pixel
     * screen gives 768.
     */
    public Rectangle computeBounds(Point target, CodeEditor editor) {
		Dimension size = super.owner.getLayeredPane().getSize();

        Rectangle bounds = new Rectangle();

        int width = (int)(Toolkit.getDefaultToolkit().getScreenSize().width * 0.4);

        if (width < 450) {
        	width = 450;
        }

        // A pane narrower than that width is spanned with 5-pixel margins. Otherwise the popup
        // starts at the target if it fits to the right, ends near the target if it fits to the
        // left, or is pinned near the right edge.
        if (size.width < width) {
	        bounds.x     = 5;
    	    bounds.width = size.width - 10;
        } else {
        	if (size.width - target.x > width - 5) {
	            bounds.x     = target.x;
        	} else {
        		if (target.x > width - 5) {
		            bounds.x     = target.x - (width - 10);
        		} else {
			        bounds.x     = (size.width - (width - 5));
        		}
        	}

            bounds.width = width - 10;
        }

        // Laying the pane out at the chosen width makes its preferred height the height the
        // content needs.
        this.editor.setSize(bounds.width, 2000);
        int lines = this.editor.getPreferredSize().height;

        bounds.height = lines + 5;

        // The popup goes above the target line if there is room, else below it, else on the larger
        // side with its height cut to fit. With 100 pixels of content and target.y of 300, it is
        // placed at y 195 and is 105 high.
        if (target.y > lines + 10) {
            bounds.y = target.y - (lines + 5);
        } else if (size.height - (target.y + editor.getLineHeight()) > lines + 10) {
            bounds.y = target.y + editor.getLineHeight() + 5;
        } else if (target.y > size.height - (target.y + editor.getLineHeight())) {
        	bounds.y = 5;
        	bounds.height = target.y - 10;
        } else {
	        bounds.y      = target.y + editor.getLineHeight() + 5;
	        bounds.height = size.height - (target.y + editor.getLineHeight() + 10);
        }

        return bounds;
    }
}
