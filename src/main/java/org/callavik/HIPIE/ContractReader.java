/*
 * Fills its contract from a DUD parse tree as a listener. A stack holds the element whose body is
 * being read: sections, VISUALIZE blocks, custom blocks and elements push on entry and pop on
 * exit, so each new element, custom block or custom property attaches to the top. Visualization
 * bases are queued in two parallel lists and resolved in exitDude.
 */
package org.callavik.HIPIE;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Utility;

/**
 * Reads a DUD file's parse tree into its contract: top-level properties, the elements of each
 * section, the GENERATES template and custom blocks. A visualization's basis is looked up among
 * the outputs once the whole file is read.
 */
public class ContractReader extends DudeBaseListener {
	protected Contract contract;
	private Deque<Element> stack = new ArrayDeque<Element>();
	/**
	 * Same index in both lists: a visualization and the output name it rests on.
	 */
	private List<VisualElement> based = new ArrayList<VisualElement>();
	private List<String> basisNames = new ArrayList<String>();

	public ContractReader(Contract c) {
		contract = c;
		// Emptied here, so a contract read again keeps no sections or errors from before.
		c.clear();
	}

	protected static ParseContext context(ParserRuleContext r) {
		ParseContext pc = new ParseContext();
		pc.setLineNum(r.getStart().getLine());
		pc.setColNum(r.getStart().getCharPositionInLine());
		return pc;
	}

	/**
	 * The rule's source text as written, spaces included.
	 */
	protected static String text(ParserRuleContext r) {
		// A rule that matched no tokens has no stop or one before its start, giving an empty
		// string. Reading the input stream, unlike getText, keeps skipped characters between
		// tokens.
		if (r.getStop() == null || r.getStop().getStopIndex() < r.getStart().getStartIndex())
			return "";
		return r.getStart().getInputStream().getText(Interval.of(r.getStart().getStartIndex(), r.getStop().getStopIndex()));
	}

	protected static String[] values(DudeParser.ValuesContext vc) {
		if (vc == null)
			return new String[0];
		String[] r = new String[vc.value().size()];
		for (int i = 0; i < r.length; i++)
			r[i] = Utility.StripQuotes(text(vc.value(i)));
		return r;
	}

	@Override
	public void exitProperty(DudeParser.PropertyContext p) {
		String[] vals = values(p.values());
		// Inside a custom block the property becomes a CustomElement child of that block, with its
		// values as parameters, not a contract property.
		if (p.getParent() instanceof DudeParser.CustomContext) {
			CustomElement leaf = new CustomElement(context(p));
			leaf.setName(p.WORD().getText());
			for (String v : vals)
				leaf.AddParam(v);
			stack.peek().addChildElement(leaf);
			return;
		}
		// A repeated key keeps its last values; NAME with no value leaves the name.
		contract.svp.put(p.WORD().getText(), vals);
		if (p.WORD().getText().equals("NAME") && vals.length > 0)
			contract.setName(vals[0]);
	}

	@Override
	public void enterCustom(DudeParser.CustomContext c) {
		CustomElement ce = new CustomElement(context(c));
		ce.setName(c.WORD().getText());
		// A custom block outside any section hangs on the contract; once pushed, it receives its
		// properties and nested blocks.
		if (stack.isEmpty())
			contract.addChildElement(ce);
		else
			stack.peek().addChildElement(ce);
		stack.push(ce);
	}

	@Override
	public void exitCustom(DudeParser.CustomContext c) {
		stack.pop();
	}

	@Override
	public void enterSection(DudeParser.SectionContext s) {
		// Any section not opened by the inputs keyword is read as outputs.
		stack.push(s.getStart().getText().equals(InputElement.GetOrigin()) ? contract.inputs : contract.outputs);
	}

	@Override
	public void exitSection(DudeParser.SectionContext s) {
		stack.pop();
	}

	@Override
	public void enterVisualize(DudeParser.VisualizeContext v) {
		VisualElement ve = new VisualElement(context(v));
		ve.setType(VisualElement.VISUALIZE);
		ve.setName(v.WORD().getText());
		ve.setFileName(contract.getFileName());
		ve.setParentContainer(contract);
		options(ve, v.opts(), true);
		contract.visuals.add(ve);
		stack.push(ve);
	}

	@Override
	public void exitVisualize(DudeParser.VisualizeContext v) {
		stack.pop();
	}

	@Override
	public void enterElement(DudeParser.ElementContext ec) {
		Element parent = stack.peek();
		Element e;
		// The class follows the parent: input under inputs, output under outputs, visualization
		// under anything else, such as a VISUALIZE block.
		if (parent instanceof InputElement)
			e = new InputElement(context(ec));
		else if (parent instanceof OutputElement)
			e = new OutputElement(context(ec));
		else
			e = new VisualElement(context(ec));
		e.setType(ec.WORD(0).getText());
		e.setName(ec.WORD(1).getText());
		e.setFileName(contract.getFileName());
		List<DudeParser.ParenContext> ps = ec.paren();
		int first = 0;
		// Only a first group with exactly one item is special. A visualization with (x)(a,b) takes
		// x as its basis name and a, b as parameters; with (x,y) there is no basis and both are
		// parameters. A DATASET output takes a single one-value item as its base.
		if (ps.size() > 0 && ps.get(0).pitem().size() == 1) {
			DudeParser.PitemContext pi = ps.get(0).pitem(0);
			if (e instanceof VisualElement) {
				based.add((VisualElement) e);
				basisNames.add(pi.WORD() != null ? pi.WORD().getText() : text(pi));
				if (pi.record() != null)
					((VisualElement) e).setBasisQualifier(record(pi.record()));
				// first skips that group so it is not also added as parameters.
				first = 1;
			} else if (e instanceof OutputElement && Element.TYPE_DATASET.equals(e.getType()) && pi.value().size() == 1) {
				((OutputElement) e).setBase(text(pi));
				first = 1;
			}
		}
		for (int i = first; i < ps.size(); i++)
			for (DudeParser.PitemContext pi : ps.get(i).pitem())
				e.addParam(text(pi));
		options(e, ec.opts(), e instanceof VisualElement);
		parent.addChildElement(e);
		stack.push(e);
	}

	@Override
	public void exitElement(DudeParser.ElementContext ec) {
		stack.pop();
	}

	/**
	 * A field holding a record becomes a child record, built recursively and named by its first
	 * word; two words give a FieldInstance of both, one word one with a null first part.
	 */
	private RecordInstance record(DudeParser.RecordContext rc) {
		RecordInstance ri = new RecordInstance();
		for (DudeParser.FieldContext f : rc.field()) {
			if (f.record() != null) {
				RecordInstance child = record(f.record());
				child.setName(f.WORD(0).getText());
				ri.AddChild(child);
			} else if (f.WORD().size() == 2)
				ri.add(new FieldInstance(f.WORD(0).getText(), f.WORD(1).getText()));
			else
				ri.add(new FieldInstance(null, f.WORD(0).getText()));
		}
		return ri;
	}

	/**
	 * Options of inputs and outputs go through the element's option table; those of visuals are
	 * kept as written, quotes noted, with SELECTS(f->d1,d2) giving SELECTS(f) and DRIVES(d1,d2).
	 * Names starting with "_" are custom options.
	 */
	private void options(Element e, DudeParser.OptsContext oc, boolean visual) {
		if (oc == null)
			return;
		for (DudeParser.OptionContext op : oc.option()) {
			String name = op.WORD().getText();
			if (visual) {
				option(name, op.oparam(), context(op), e);
				continue;
			}
			String[] ps = new String[op.oparam().size()];
			for (int i = 0; i < ps.length; i++)
				ps[i] = text(op.oparam(i));
			if (name.startsWith("_"))
				e.addCustomOption(name, ps);
			else
				e.addOption(name, ps, context(op));
			// Fetched back to stamp the file name; when the element kept no option under that
			// name, nothing is stamped.
			ElementOption eo = name.startsWith("_") ? e.getCustomOption(name) : e.getOptions().get(name);
			if (eo != null)
				eo.setFileName(contract.getFileName());
		}
	}

	/**
	 * Adds the option, kept as written, to target, and after it the DRIVES option that "->" starts.
	 */
	private void option(String name, List<DudeParser.OparamContext> params, ParseContext pc, Element target) {
		ElementOption eo = new ElementOption(name, pc);
		eo.setFileName(contract.getFileName());
		ElementOption drives = null;
		for (DudeParser.OparamContext p : params) {
			// A parameter with no value is a nested option, read recursively into the suboptions.
			if (p.value().isEmpty()) {
				option(p.WORD().getText(), p.oparam(), context(p), eo.getSuboptions());
				continue;
			}
			FieldInstance fi = new FieldInstance(null, text(p.value(0)));
			String after = null;
			// A terminal that is not the last child is remembered as the operator, and the
			// following rule child is read through it, so x = v gives x the assignment v, quotes
			// stripped.
			for (int i = 1; i < p.getChildCount(); i++) {
				ParseTree c = p.getChild(i);
				if (c instanceof TerminalNode && i + 1 < p.getChildCount())
					after = c.getText();
				else if ("=".equals(after))
					fi.setAssignment(Utility.StripQuotes(text((ParserRuleContext) c)));
				else if ("->".equals(after)) {
					(drives == null ? eo : drives).addParam(fi);
					drives = new ElementOption(VisualElement.DRIVES, pc);
					fi = new FieldInstance(null, text((ParserRuleContext) c));
				}
			}
			(drives == null ? eo : drives).addParam(fi);
		}
		if (name.startsWith("_"))
			target.addCustomOption(eo);
		else
			target.addOption(eo);
		if (drives != null)
			target.addOption(drives);
	}

	@Override
	public void exitGenerates(DudeParser.GeneratesContext g) {
		String t = g.getText();
		// The text is taken to start with GENERATES and end with ENDGENERATES; the first remaining
		// line is the header, the rest the body, empty without a newline.
		t = t.substring("GENERATES".length(), t.length() - "ENDGENERATES".length());
		int nl = t.indexOf('\n');
		String header = (nl < 0 ? t : t.substring(0, nl)).trim();
		String body = nl < 0 ? "" : t.substring(nl + 1);
		if (header.startsWith("SALT")) {
			// For SALT(a, b) the regex drops SALT( and the final ), leaving a and b after
			// trimming; with one argument the second is null, and any beyond two are ignored.
			String[] p = header.replaceAll("^SALT\\s*\\(|\\)\\s*$", "").split(",");
			contract.generates = new GenerateSALTElement(p[0].trim(), p.length > 1 ? p[1].trim() : null, body);
		} else
			contract.generates = new GenerateElement(header, body);
		contract.generates.setFileName(contract.getFileName());
	}

	@Override
	public void exitDude(DudeParser.DudeContext d) {
		for (int i = 0; i < based.size(); i++) {
			Element b = null;
			try {
				// Only top-level outputs are searched. A name matching twice throws inside
				// getElement; that is swallowed, so it is reported like a missing output.
				b = contract.getElement(basisNames.get(i), OutputElement.GetOrigin());
			} catch (Exception e) {
			}
			if (b == null)
				contract.addParseError(HError.ErrorCode.INVALID_VIZ_OUTPUT_FIELD, "Visualization " + based.get(i).getName()
						+ " is based on " + basisNames.get(i) + ", which is not an output", "", based.get(i).getParseContext());
			else
				based.get(i).setBasis(b);
		}
	}
}
