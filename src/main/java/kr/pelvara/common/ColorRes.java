/*
 * Gives each gender colour many field names: snake_case, camelCase, camelCase with a Color suffix,
 * and profile_ forms. Every border name resolves to colorMale or colorFemale and every background
 * name to colorMaleBackground or colorFemaleBackground, so changing one resource changes all of
 * its aliases.
 */
package kr.pelvara.common;

/**
 * Every field is a compile-time int constant equal to the R value of the same name (colour resource ids). Several names for one colour share one resource.
 * Code that reads one holds a copy of the number, so callers must be recompiled when R changes.
 */
public final class ColorRes {
    /**
     * The only colour here not tied to a gender.
     */
    public static final int color_refresh = R.color.color_refresh;
    public static final int female_background = R.color.colorFemaleBackground;
    public static final int female_border = R.color.colorFemale;
    public static final int femaleBackground = R.color.colorFemaleBackground;
    public static final int femaleBackgroundColor = R.color.colorFemaleBackground;
    public static final int femaleBorder = R.color.colorFemale;
    public static final int femaleBorderColor = R.color.colorFemale;
    public static final int male_background = R.color.colorMaleBackground;
    public static final int male_border = R.color.colorMale;
    public static final int maleBackground = R.color.colorMaleBackground;
    public static final int maleBackgroundColor = R.color.colorMaleBackground;
    public static final int maleBorder = R.color.colorMale;
    public static final int maleBorderColor = R.color.colorMale;
    /**
     * The profile_ names put the gender last but keep the same split between background and
     * border.
     */
    public static final int profile_background_female = R.color.colorFemaleBackground;
    public static final int profile_background_male = R.color.colorMaleBackground;
    public static final int profile_border_female = R.color.colorFemale;
    public static final int profile_border_male = R.color.colorMale;
}
