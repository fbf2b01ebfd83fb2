"""Writes values/public.xml and values/ids.xml into a copy of res/: each resource that the
copy defines is pinned to the id that R.java gives it, and every R.id is defined."""
import glob, os, re, sys
from xml.sax.saxutils import quoteattr

r_java, res = sys.argv[1], sys.argv[2]
entries, kind = [], None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        entries.append((kind, m.group(1), m.group(2)))

TAGS = {"string-array": "array", "integer-array": "array"}
defined = {}  # (type, name as R spells it) -> name as res spells it
for path in glob.glob(os.path.join(res, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    if folder != "values":
        name = os.path.basename(path).split(".")[0]
        defined[(folder, name)] = name
        continue
    for element in re.findall(r"<(?:item|string|string-array|integer-array|array|color|dimen|style|attr|bool|integer|drawable)\s[^>]*>", open(path, encoding="utf-8").read()):
        tag = re.match(r"<([\w-]+)", element).group(1)
        name = re.search(r'\bname="([^"]+)"', element)
        if not name:
            continue
        if tag == "item":
            t = re.search(r'\btype="(\w+)"', element)
            if not t:
                continue
            tag = t.group(1)
        defined[(TAGS.get(tag, tag), name.group(1).replace(".", "_"))] = name.group(1)

public, ids = [], []
for kind, name, value in entries:
    if kind == "id":
        ids.append('  <item type="id" name=%s/>' % quoteattr(name))
    elif (kind, name) not in defined:
        continue
    public.append('  <public type="%s" name=%s id="%s"/>' % (kind, quoteattr(defined.get((kind, name), name)), value))

values = os.path.join(res, "values")
os.makedirs(values, exist_ok=True)
for file, lines in (("public.xml", public), ("ids.xml", ids)):
    with open(os.path.join(values, file), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % "\n".join(lines))
