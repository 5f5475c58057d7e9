#!/usr/bin/env bash
# Abre los AAR que copió Maven (clases a target/classes), compila con el aapt de Debian los
# recursos de la app junto con los suyos (R de cada biblioteca y el apk de recursos) y dice a
# Robolectric dónde están el manifiesto y ese apk.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
recursos=()
paquetes=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # El aapt v1 no acepta <id name="…"/> en values.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
  -J $t/r -F $t/recursos.apk
# R.java, en src/main/java, sigue siendo el R de la app.
rm $t/r/com/zalrovio/acarc/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.apk
FIN
