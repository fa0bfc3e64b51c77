/*
 * Turns editing requests, addressed by integer indices, into text edits on target files. Each emit
 * method maps nameIndex to a path through constants and builds source text from names and
 * typeFormatter. It then applies that text through the abstract edit primitives, placed between
 * beginEdit and endEdit. Trees are borrowed with frames.get and handed back with frames.release
 * once all type and line data has been read from them. Wrapping, commenting, class docs and import
 * replacement go to lineWriter, fieldWriter and importWriter. emitVariables walks the tree of each
 * file reached from a class and clears ranges whose symbols are in the reachable set.
 */
import java.util.Date;

/*
Services for inserting code into editor buffers.
*/
public abstract class AbstractCodeEmitter implements CodeEmitter {

	private final StringTable names;
	private final BuildTask constants;
	private final ExtendedSession signatures;
	private final PageCache frames;
	private final Listener codeBuffer;
	private final UnusedCodeAnalyzer blockSets;
	private final JavaSourceWriter typeFormatter;
	private final MethodDocGenerator fieldWriter;
	private final ImportOrganizer importWriter;
	private final LineWriter lineWriter;
	private final TypeFlowAnalyzer flusher;
	private final ConnectionOptions settings;

	public AbstractCodeEmitter (StringTable names, BuildTask constants, ExtendedSession signatures,
			PageCache frames, Listener codeBuffer, UnusedCodeAnalyzer blockSets,
			JavaSourceWriter typeFormatter, MethodDocGenerator fieldWriter, ImportOrganizer importWriter,
			LineWriter lineWriter, TypeFlowAnalyzer flusher, ConnectionOptions settings) {
		this.names = names;
		this.constants = constants;
		this.signatures = signatures;
		this.frames = frames;
		this.codeBuffer = codeBuffer;
		this.blockSets = blockSets;
		this.typeFormatter = typeFormatter;
		this.fieldWriter = fieldWriter;
		this.importWriter = importWriter;
		this.lineWriter = lineWriter;
		this.flusher = flusher;
		this.settings = settings;
	}

	/**
	 * Opens an edit group; each method here that calls insertTextAt or deleteRange calls this
	 * first and calls endEdit after its last edit.
	 */
	public abstract void beginEdit ();

	public abstract void endEdit ();

	/**
	 * Callers pass the line where text was just inserted and that line plus a line count (2, or
	 * the line count of the inserted text).
	 */
	public abstract void deleteRange (String target, int beginLine, int endLine);

	/**
	 * Callers pass empty text to clear a range, and equal begin and end positions to insert at a
	 * single point.
	 */
	public abstract void insertTextAt (String target, int beginLine, int beginColumn, int endLine, int endColumn, String text);

	public abstract void insertText (String target);

	public void flush () {
		// Uses the settings given at construction, never options from an emit call.
		flusher.analyzeAll(settings);
	}

	public void emitWrapped (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options) {
		String target = constants.getPath(nameIndex);
		// Begin and end are the same point, so an empty range at the given position is passed on.
		lineWriter.wrapRange(target, beginLine, beginColumn, beginLine, beginColumn, options);
	}

	public void emitCommented (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options) {
		String target = constants.getPath(nameIndex);
		lineWriter.commentRange(target, beginLine, beginColumn, beginLine, beginColumn, options);
	}

	public void emitClassDoc (int nameIndex, int beginLine, int beginColumn, ConnectionOptions options) {
		String target = constants.getPath(nameIndex);
		// Position and options go straight to fieldWriter.implementMissingMethods; no text is
		// built here.
		fieldWriter.implementMissingMethods(target, beginLine, beginColumn, options);
	}

	public void emitImport (int nameIndex, int packageIndex, ConnectionOptions options) {
		String target = constants.getPath(nameIndex);
		// The import slot is looked up in signatures by packageIndex and handed, with the options,
		// to importWriter.
		importWriter.replaceImports(target, options, signatures.getImportSlot(packageIndex));
	}

	public void emitPairedLines (int nameIndex, int beginLine1, int beginColumn1, int endLine1, int endColumn1, int beginLine2, int beginColumn2, int endLine2, int endColumn2) {
		// Both ranges are cleared within one edit group; the second range's coordinates are
		// applied after the first range has already been removed.
		beginEdit();
		String target = constants.getPath(nameIndex);
		insertTextAt(target, beginLine1, beginColumn1, endLine1, endColumn1, "");
		insertTextAt(target, beginLine2, beginColumn2, endLine2, endColumn2, "");
		endEdit();
	}

	public void emitTextAt (int nameIndex, int beginLine, int beginColumn, int endLine, int endColumn, String text) {
		beginEdit();
		String target = constants.getPath(nameIndex);
		// When TextUtil.countLines reports lines, the lines from beginLine to beginLine plus that
		// count go to deleteRange after the insert; otherwise only the insert is done.
		int lines = TextUtil.countLines(text);
		if (lines > 0) {
			insertTextAt(target, beginLine, beginColumn, endLine, endColumn, text);
			deleteRange(target, beginLine, beginLine + lines);
		} else {
			insertTextAt(target, beginLine, beginColumn, endLine, endColumn, text);
		}
		endEdit();
	}

	public void emitStatement (int nameIndex, int beginLine, int beginColumn, int variableIndex, int typeIndex, ConnectionOptions options) {
		BytecodeNavigator tree = frames.get(nameIndex);
		// codeBuffer visits the tree before typeFormatter reads type names and import lines from
		// it.
		codeBuffer.visit(tree);
		String code = typeFormatter.typeName(tree, beginLine, beginColumn, typeIndex) + " ";
		// With variableIndex -1 only the type name and a space are inserted; otherwise, for a type
		// name int and a variable n, the text is 'int n = ' followed by the type's default
		// literal, ';' and a newline.
		if (variableIndex != -1) {
			code += names.getString(variableIndex) + " = " + typeFormatter.defaultValueLiteral(typeIndex) + ";\n";
		}
		// Only this one type is offered for import; an empty result from buildImports means no
		// import edit is made.
		IntHashSet imports = new IntHashSet();
		imports.add(typeIndex);
		String importCode = typeFormatter.buildImports(tree, imports, options);
		int beginLine2 = typeFormatter.getFirstLineNumber(tree);
		int endLine2 = typeFormatter.getLastLineNumber(tree);
		// The tree is released before editing, since nothing below reads it.
		frames.release(nameIndex);
		beginEdit();
		String target = constants.getPath(nameIndex);
		// The statement goes in before the import block, so beginLine and beginColumn still refer
		// to the unedited buffer when used; the branches differ only in the import insertion.
		if (importCode.length() > 0) {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			deleteRange(target, beginLine, beginLine + 2);
			insertTextAt(target, beginLine2, endLine2, beginLine2, endLine2, importCode);
		} else {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			deleteRange(target, beginLine, beginLine + 2);
		}
		endEdit();
	}

	public void emitFieldDecl (int nameIndex, int beginLine, int beginColumn, int modifiers, int nameIndex2, int typeIndex, ConnectionOptions options) {
		BytecodeNavigator tree = frames.get(nameIndex);
		// Text starts with two line breaks and then the modifier string; for a field named count
		// it ends as 'count = ' plus the default literal and ';' when hasInitializer holds, else
		// as 'count;'.
		String code = "\n\n" + AccessFlags.toModifierString(modifiers);
		codeBuffer.visit(tree);
		code += typeFormatter.typeName(tree, beginLine, beginColumn, typeIndex) + " ";
		code += names.getString(nameIndex2);
		if (AccessFlags.hasInitializer(modifiers)) {
			code += " = " + typeFormatter.defaultValueLiteral(typeIndex) + ";";
		} else {
			code += ";";
		}
		IntHashSet imports = new IntHashSet();
		imports.add(typeIndex);
		String importCode = typeFormatter.buildImports(tree, imports, options);
		int beginLine2 = typeFormatter.getFirstLineNumber(tree);
		int endLine2 = typeFormatter.getLastLineNumber(tree);
		frames.release(nameIndex);
		beginEdit();
		String target = constants.getPath(nameIndex);
		// Same edit order as emitStatement: the declaration first, at the caller's position, then
		// the import block.
		if (importCode.length() > 0) {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			deleteRange(target, beginLine, beginLine + 2);
			insertTextAt(target, beginLine2, endLine2, beginLine2, endLine2, importCode);
		} else {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			deleteRange(target, beginLine, beginLine + 2);
		}
		endEdit();
	}

	public void emitMethodDecl (int nameIndex, int beginLine, int beginColumn, int modifiers, int nameIndex2, int returnTypeIndex, int[] paramTypeIndices, int[] paramNameIndices, ConnectionOptions options) {
		BytecodeNavigator tree = frames.get(nameIndex);
		String prefix = "\n\n";
		// With options.verbose, the blank-line prefix is replaced by a doc comment that itself
		// starts with those two line breaks.
		if (options.verbose) {
			String doc = prefix + "/**\n* Method " + names.getString(nameIndex2) + "\n*\n";
			if (paramTypeIndices.length > 0) {
				for (int k = 0; k < paramTypeIndices.length; k++) {
					doc += "* @param    ";
					doc += TextUtil.padRight(names.getString(paramNameIndices[k]), 20);
					String type = typeFormatter.typeName(tree, beginLine, beginColumn, paramTypeIndices[k]);
					// The article follows the first letter of the type name: 'Object' gives 'an
					// Object' and 'String' gives 'a  String', with two spaces so that both forms
					// take three columns.
					if ("AEIOUaeiou".indexOf(type.charAt(0)) != -1) {
						doc += "an ";
					} else {
						doc += "a  ";
					}
					doc += type + "\n";
				}
				doc += "*\n";
			}
			// A @return line is written only when returnTypeIndex is not 0x9; the same test
			// decides below whether the stub body has a return statement.
			if (returnTypeIndex != 0x9) {
				doc += "* @return   ";
				String type = typeFormatter.typeName(tree, beginLine, beginColumn, returnTypeIndex);
				if ("AEIOUaeiou".indexOf(type.charAt(0)) != -1) {
					doc += "an ";
				} else {
					doc += "a  ";
				}
				doc += type + "\n";
			}
			// With options.secure, a @version line is built from the current month, day and year;
			// the month is shifted from zero-based and 1900 is added to the year.
			if (options.secure) {
				java.util.Date date = new java.util.Date();
				doc += "* @version  " + (date.getMonth() + 1) + "/" + date.getDate() + "/" + (date.getYear() + 1900) + "\n";
			}
			doc += "*/\n";
			prefix = doc;
		}
		// Bit 0x400 is cleared before the modifiers are formatted, while isAbstract below still
		// tests the unmasked value.
		String code = prefix + AccessFlags.toModifierString(modifiers & ~0x400);
		codeBuffer.visit(tree);
		code += typeFormatter.typeName(tree, beginLine, beginColumn, returnTypeIndex) + " ";
		code += names.getString(nameIndex2);
		code += "(";
		for (int k = 0; k < paramTypeIndices.length; k++) {
			if (k != 0)
				code += ", ";
			code += typeFormatter.typeName(tree, beginLine, beginColumn, paramTypeIndices[k]);
			code += " " + names.getString(paramNameIndices[k]);
		}
		code += ")";
		if (AccessFlags.isAbstract(modifiers)) {
			code += ";\n";
		} else {
			if (options.readOnly) {
				code += " ";
			} else {
				code += "\n";
			}
			if (returnTypeIndex == 0x9) {
				code += "{\n// TODO\n}";
			} else {
				code += "{\n// TODO\n";
				code += "return " + typeFormatter.defaultValueLiteral(returnTypeIndex);
				code += ";\n}";
			}
		}
		// The return type and every parameter type are offered to buildImports.
		IntHashSet imports = new IntHashSet();
		imports.add(returnTypeIndex);
		for (int k = 0; k < paramTypeIndices.length; k++)
			imports.add(paramTypeIndices[k]);
		String importCode = typeFormatter.buildImports(tree, imports, options);
		int beginLine2 = typeFormatter.getFirstLineNumber(tree);
		int endLine2 = typeFormatter.getLastLineNumber(tree);
		frames.release(nameIndex);
		beginEdit();
		String target = constants.getPath(nameIndex);
		if (importCode.length() > 0) {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			// The line span passed to deleteRange is the line count of the generated code, because
			// doc comments and parameters make its length vary.
			deleteRange(target, beginLine, beginLine + TextUtil.countLines(code));
			insertTextAt(target, beginLine2, endLine2, beginLine2, endLine2, importCode);
		} else {
			insertTextAt(target, beginLine, beginColumn, beginLine, beginColumn, code);
			deleteRange(target, beginLine, beginLine + TextUtil.countLines(code));
		}
		endEdit();
	}

	public void emitVariables (int classIndex) {
		// Reachable symbols are gathered first and then mapped to the file ids that hold them; all
		// files are then edited in one group, and classIndex is reused as the loop variable.
		IntHashSet refs = blockSets.collectReachable(classIndex);
		IntHashSet classes = new IntHashSet();
		for (refs.iterator.rewind(); refs.iterator.hasNext(); ) {
			int ref = refs.iterator.next();
			classes.add(signatures.getFileId(ref));
		}
		beginEdit();
		for (classes.iterator.rewind(); classes.iterator.hasNext(); ) {
			classIndex = classes.iterator.next();
			BytecodeNavigator tree = frames.get(classIndex);
			visitNode(tree, tree.getRoot(), refs);
			frames.release(classIndex);
		}
		endEdit();
	}

	// Deletes the source ranges of nodes that reference members in the given set.
	private void visitNode (BytecodeNavigator tree, int node, IntHashSet used) {
		// tree.getDepth() serves as the file index for both symbol resolution and the target path;
		// after a removal the node's children are not visited, and a LoadException falls through
		// to the child walk.
		switch (tree.getOpcode(node)) {
			// For these opcodes, exactly the node's own start-to-end range is removed.
			case 120:
			case 121:
			case 128:
			case 129:
			case 220:
			case 221:
			case 222:
			case 227:
			case 228:
				try {
					int refIndex = signatures.resolveSymbol(tree.getDepth(), tree.getOperand(node));
					if (used.contains(refIndex)) {
						insertTextAt(constants.getPath(tree.getDepth()), tree.getStartLine(node), tree.getStartColumn(node), tree.getEndLine(node), tree.getEndColumn(node), "");
						return;
					}
				} catch (LoadException ex) {
				}
				break;
			case 123:
			case 124:
				try {
					int refIndex = signatures.resolveSymbol(tree.getDepth(), tree.getOperand(node));
					if (used.contains(refIndex)) {
						// A node covering one column on one line, for example start 5:10 and end
						// 5:11, is kept; longer nodes are removed along with the text from the end
						// of the previous sibling.
						if (tree.getStartLine(node) != tree.getEndLine(node) || tree.getStartColumn(node) + 1 != tree.getEndColumn(node)) {
							insertTextAt(constants.getPath(tree.getDepth()), tree.getEndLine(tree.previousSibling(node)), tree.getEndColumn(tree.previousSibling(node)), tree.getEndLine(node), tree.getEndColumn(node), "");
							return;
						}
					}
				} catch (LoadException ex) {
				}
				break;
			case 126:
				try {
					int childCount = tree.getChildCount(node);
					// Children 3, 5, 7 and so on must all resolve into used; with three or fewer
					// children the loop never runs, k stays at 3, and the node is removed.
					int k = 3;
					for (; k < childCount; k += 2) {
						int refIndex = signatures.resolveSymbol(tree.getDepth(), tree.getOperand(tree.getChild(node, k)));
						if (!used.contains(refIndex))
							break;
					}
					if (k >= childCount) {
						insertTextAt(constants.getPath(tree.getDepth()), tree.getEndLine(tree.previousSibling(node)), tree.getEndColumn(tree.previousSibling(node)), tree.getEndLine(node), tree.getEndColumn(node), "");
						return;
					}
				} catch (LoadException ex) {
				}
				break;
			case 194:
				try {
					int refIndex = signatures.resolveSymbol(tree.getDepth(), tree.getOperand(node));
					if (used.contains(refIndex)) {
						String target = constants.getPath(tree.getDepth());
						// When the previous sibling has opcode 15, removal starts at the end of
						// the sibling before that one; otherwise it runs from this node's start to
						// the end of its next sibling.
						if (tree.getOpcode(tree.previousSibling(node)) == 15) {
							insertTextAt(target, tree.getEndLine(tree.previousSibling(tree.previousSibling(node))), tree.getEndColumn(tree.previousSibling(tree.previousSibling(node))), tree.getEndLine(node), tree.getEndColumn(node), "");
						} else {
							insertTextAt(target, tree.getStartLine(node), tree.getStartColumn(node), tree.getEndLine(tree.nextSibling(node)), tree.getEndColumn(tree.nextSibling(node)), "");
						}
						return;
					}
				} catch (LoadException ex) {
				}
				break;
			// Only children with opcode 120, 121 or 220 are checked, and a child whose resolution
			// throws counts as passing; if no checked child resolves outside used, including when
			// none is checked, insertText is called for the file.
			case 223: {
				int childCount = tree.getChildCount(node);
				int k = 0;
				scan:
				for (; k < childCount; k++) {
					switch (tree.getOpcode(tree.getChild(node, k))) {
						case 120:
						case 121:
						case 220:
							try {
								int refIndex = signatures.resolveSymbol(tree.getDepth(), tree.getOperand(tree.getChild(node, k)));
								if (!used.contains(refIndex))
									break scan;
							} catch (LoadException ex) {
							}
							break;
						default:
							break;
					}
				}
				if (k >= childCount) {
					insertText(constants.getPath(tree.getDepth()));
					return;
				}
				break;
			}
		}
		// Children are visited from last to first, so within a node the later children are edited
		// before the earlier ones.
		int childCount = tree.getChildCount(node);
		for (int k = childCount - 1; k >= 0; k--)
			visitNode(tree, tree.getChild(node, k), used);
	}
}
