#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied into target/aar-files, puts their classes into target/classes,
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_
# and compiles the libraries' R classes. Run from the project root.
set -euo pipefail
target=target
aars=$target/aars
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$aars" "$classes"
for file in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] && continue
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -n "$jar" -d "$classes" 2>/dev/null -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      'META-INF/MANIFEST.MF' 'module-info.class' '*/module-info.class' 'META-INF/versions/*'
  done
  # aapt 1 reads no <id name="x"/>, and Debian's framework-res has no android:lStar (API 31).
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
  fi
done

resources=(-S src/main/res)
packages=()
for dir in "$aars"/*; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java in src/main/java stays; res/values/public.xml pins its ids.
rm -f "$gen/be/meldavo/app/R.java"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$target/r-sources.txt"
