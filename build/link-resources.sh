#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved and links the app's resources with theirs.
# Usage: link-resources.sh TARGET_DIR FRAMEWORK_RES_APK
# - classes.jar (and libs/*.jar) of each AAR the app runs with go to TARGET/classes; those only the
#   tests bring go to TARGET/test-classes.
# - aapt writes R.java for the app and for every AAR package with resources into
#   TARGET/generated-sources/r, and the linked resources into TARGET/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
framework=$2
work=$target/aars
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

runtime=$(tr ':' '\n' < "$target/aars-runtime.txt")
resdirs=()
packages=()
for aar in $(tr ':' '\n' < "$target/aars-all.txt"); do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  out=$target/test-classes
  grep -qxF "$aar" <<< "$runtime" && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aapt v1 reads neither aapt2's <id name=".."/> nor a format on an android: attribute in a
# declare-styleable: both are rewritten to the v1 spelling of the same resource.
find "$work" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
  s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;'

# aapt v1 refuses @id/x above the @+id/x that creates it: every id the libraries create is
# declared up front.
mkdir -p "$work/ids/res/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  find "$work" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r grep -oh '@+id/[A-Za-z0-9_]*' \
    | sed 's/@+id\///' | sort -u | sed 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$work/ids/res/values/library_ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -S "$work/ids/res" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
