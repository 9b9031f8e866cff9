# Generates the public.xml that pins the ids of the hand-kept R.java (aapt v1); run by the pom at build time.
# usage: awk -v pkg=com.example.pantrygo -f r2public.awk <(aapt dump resources pass1.apk) R.java > public.xml
# pass1.apk = aapt build of the same res WITHOUT public.xml; it tells which resources exist and their real
# names (style "Theme.PantryGo" <-> R field "Theme_PantryGo"). Entries absent from res are skipped (aapt
# rejects <public> for undefined names). Every R.id is also DEFINED, because @+id in layouts does not count.
FILENAME == ARGV[1] {
  if ($1 == "spec" && $2 == "resource" && index($4, pkg ":") == 1) {
    tn = substr($4, length(pkg) + 2); sub(/:$/, "", tn)          # layout/activity_main
    t = tn; sub(/\/.*/, "", t); n = tn; sub(/^[^\/]*\//, "", n)
    f = n; gsub(/\./, "_", f); real[t "/" f] = n
  }
  next
}
!started { started = 1; print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; print "<!-- generated from R.java -->"; print "<resources>" }
/static final class [A-Za-z]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t); next }
/public static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+;/ {
  line = $0; sub(/.*static (final )?int /, "", line); split(line, kv, /[ =;]+/); f = kv[1]; id = kv[2]
  if (t == "id") { printf "  <item type=\"id\" name=\"%s\"/>\n  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", f, f, id; kept++ }
  else if ((t "/" f) in real) { printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, real[t "/" f], id; kept++ }
  else { skipped++; printf "  <!-- not in res: %s/%s %s -->\n", t, f, id }
}
END { print "</resources>"; printf "r2public: %d pinned, %d skipped (not in res)\n", kept, skipped > "/dev/stderr" }
