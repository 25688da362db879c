#!/usr/bin/env bash
# Part of the Maven build (called by pom.xml before compiling): unpacks the AAR dependencies,
# jetifies the three built on the old support library, puts their classes where the compiler,
# Surefire and Robolectric find them (target/classes), and compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and one R class per package.
# Arguments: the target folder, the file listing the AARs (':'-separated), jetifier's classpath.
set -euo pipefail
target=$1; aar_list=$2; jetifier_cp=$3
out=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$classes" "$gen"

for aar in $(tr ':' ' ' < "$aar_list"); do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */material-dialogs/*|*/materialprogressbar/*|*/picasso/*)
            java -cp "$jetifier_cp" build/Jetify.java "$aar" "$out/$name-jetified.aar" 2>/dev/null
            aar=$out/$name-jetified.aar ;;
    esac
    mkdir -p "$out/$name"
    unzip -qo "$aar" -d "$out/$name"
    for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
done

# aapt 10 reads neither <id name=".."/> in values nor android:lStar (API 31).
for f in "$out"/*/res/values*/*.xml; do
    sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' "$f"
done

# src/main/java holds the R classes of these two lifecycle packages, with their own numbers.
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out"/*/AndroidManifest.xml | sort -u \
    | grep -vx -e androidx.lifecycle.runtime -e androidx.lifecycle.viewmodel.savedstate | paste -sd: -)
res_dirs=()
for d in "$out"/*/res; do res_dirs+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"

# Library code reads R.styleable.ColorStateListItem_android_lStar at run time: put the framework
# attribute (0x01010647) back into the styleable, in ascending order, after the other framework ones.
for r in $(grep -rl 'int\[\] ColorStateListItem ' "$gen"); do
    perl -0pi -e '
        s/(int\[\] ColorStateListItem = \{\s*(?:0x0101[0-9a-f]{4},\s*)*)/${1}0x01010647, /;
        my $at = () = $1 =~ /0x0101/g;
        s/(ColorStateListItem_(\w+) = )(\d+);/$1 . ($3 >= $at ? $3 + 1 : $3) . ";"/ge;
        s/(public static final int ColorStateListItem_alpha = )/public static final int ColorStateListItem_android_lStar = $at;\n        $1/;
    ' "$r"
done
