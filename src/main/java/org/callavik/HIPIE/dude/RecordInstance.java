package org.callavik.HIPIE.dude;

import java.util.ArrayList;

/**
 * The fields of a record, with named child records (child datasets).
 */
public class RecordInstance extends ArrayList<FieldInstance> {
	private static final long serialVersionUID = 1L;

	private String name = null;
	private ArrayList<RecordInstance> children = new ArrayList<RecordInstance>();

	public RecordInstance() {
	}

	/**
	 * Reads the form toStringArray writes: "TYPE name", "SUM(name)" or "name".
	 */
	public RecordInstance(String[] fields) {
		if (fields == null)
			return;
		for (String f : fields) {
			if (f == null || f.trim().isEmpty())
				continue;
			f = f.trim();
			if (f.matches("\\w+\\(\\w+\\)"))
				add(new FieldInstance(f.substring(0, f.indexOf('(')), f.substring(f.indexOf('(') + 1, f.length() - 1)));
			else if (f.contains(" "))
				add(new FieldInstance(f.substring(0, f.lastIndexOf(' ')).trim(), f.substring(f.lastIndexOf(' ') + 1)));
			else
				add(new FieldInstance(null, f));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean containsField(FieldInstance fi) {
		for (FieldInstance f : this)
			if (f.equivalent(fi))
				return true;
		return false;
	}

	public boolean containsField(String fieldname) {
		return getField(fieldname) != null;
	}

	public FieldInstance getField(String fieldname) {
		for (FieldInstance f : this)
			if (f.getName().equalsIgnoreCase(fieldname))
				return f;
		return null;
	}

	public int GetChildCount() {
		return children.size();
	}

	public RecordInstance GetChild(int i) {
		return children.get(i);
	}

	public RecordInstance GetChild(String childname) {
		for (RecordInstance r : children)
			if (r.getName() != null && r.getName().equalsIgnoreCase(childname))
				return r;
		return null;
	}

	public void AddChild(RecordInstance ri) {
		children.add(ri);
	}

	public boolean hasQualifiedChildren() {
		return children.size() > 0;
	}

	public boolean hasAggregate() {
		for (FieldInstance f : this)
			if (f.isFn_form())
				return true;
		return false;
	}

	/**
	 * Every field of ri that is no aggregate is in this record; a null ri has none.
	 */
	public boolean containsAllNonAggregate(RecordInstance ri) {
		if (ri == null)
			return true;
		for (FieldInstance f : ri)
			if (!f.isFn_form() && !containsField(f))
				return false;
		return true;
	}

	/**
	 * Every field of this record, or the field an aggregate is taken of, is in src, and so is
	 * every child record.
	 */
	public boolean isProjectableFrom(RecordInstance src) {
		for (FieldInstance f : this)
			if (!src.containsField(f.getName()))
				return false;
		for (RecordInstance c : children)
			if (src.GetChild(c.getName()) == null || !c.isProjectableFrom(src.GetChild(c.getName())))
				return false;
		return true;
	}

	/**
	 * Every field of this record is in q. Unless exact, a field counts as in q when q has a field
	 * of its name, whatever the aggregate.
	 */
	public boolean isContainedWithin(RecordInstance q, boolean exact) {
		for (FieldInstance f : this)
			if (!q.containsField(f) && (exact || !q.containsField(f.getName())))
				return false;
		return true;
	}

	/**
	 * The leading fields before the last filtered one that are not filtered themselves, as
	 * ",WILD(name)" each, so that a keyed filter can skip them.
	 */
	public String generateWildTo(ArrayList<String> filter) {
		int last = -1;
		for (int i = 0; i < size(); i++)
			if (filter.contains(get(i).getName()))
				last = i;
		String s = "";
		for (int i = 0; i < last; i++)
			if (!filter.contains(get(i).getName()))
				s += ",WILD(" + get(i).getName() + ")";
		return s;
	}

	/**
	 * The ECL record, "{STRING a,REAL b,DATASET({...}) c}"; without types, only the names.
	 */
	public String toECL(boolean withTypes) {
		StringBuilder sb = new StringBuilder("{");
		for (FieldInstance f : this) {
			if (sb.length() > 1)
				sb.append(",");
			if (withTypes)
				sb.append(f.getTypeBase() == null ? "STRING" : f.getTypeBase()).append(" ");
			sb.append(f.getName());
		}
		for (RecordInstance c : children) {
			if (sb.length() > 1)
				sb.append(",");
			sb.append(withTypes ? "DATASET(" + c.toECL(true) + ") " : "").append(c.getName());
		}
		return sb.append("}").toString();
	}

	public String[] toStringArray() {
		String[] s = new String[size()];
		for (int i = 0; i < size(); i++)
			s[i] = get(i).toString();
		return s;
	}

	/**
	 * The qualifier form the DUD grammar reads, "{a,SUM(b),child{c}}".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (FieldInstance f : this) {
			if (sb.length() > 1)
				sb.append(",");
			sb.append(f.toString());
		}
		for (RecordInstance c : children) {
			if (sb.length() > 1)
				sb.append(",");
			sb.append(c.getName()).append(c.toString());
		}
		return sb.append("}").toString();
	}
}
