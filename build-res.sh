#!/usr/bin/env bash
# Makes R and the resource APK with Debian's aapt from the app's, the stand-ins' and the AARs' resources,
# and unpacks the AARs' classes into target/classes, where kotlinc, javac and surefire find them.
set -euo pipefail
t=$PWD/target
r=$t/generated-sources/r
rm -rf "$t/aar-x" "$r"
mkdir -p "$t/aar-x" "$r" "$t/classes/com/android/tools"
res=(-S src/main/res -S stubs/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # What aapt v1 cannot read: <id/> items, formats on android: attrs, forward @id/ references
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
    -e 's/(<attr name="android:[^"]*") +format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" +(name="android:)/<attr \1/g' \
    -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F "$t/resources.ap_"

# Each library's R: its inner classes extend the app's, so they share the app's ids
app=$r/com/belrevan/wallpaper/R.java
sed -i 's/public static final class/public static class/' "$app"
types=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$app")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = com.belrevan.wallpaper ] && continue
  mkdir -p "$r/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    for ty in $types; do echo "  public static final class $ty extends com.belrevan.wallpaper.R.$ty {}"; done
    echo "}"
  } > "$r/${p//.//}/R.java"
done

cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.belrevan.wallpaper
PROPS
