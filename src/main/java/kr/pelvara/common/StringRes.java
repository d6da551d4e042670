package kr.pelvara.common;

/**
 * Every field is a compile-time int constant. Code that reads one holds a copy of the number, so
 * editing a value here has no effect until those callers are recompiled. Names are a letter plus
 * an optional 0 or 1 suffix, and they say nothing about the text they point to. Their order
 * doesn't follow the numbers: stringResSmallA (2131886107) is lower than stringResA (2131886177).
 */
public final class StringRes {
    /**
     * The uppercase series has the 0 and 1 variants only from A to G. For example, stringResG1 is
     * 2131886502.
     */
    public static final int stringResA = 2131886177;
    public static final int stringResA0 = 2131886397;
    public static final int stringResA1 = 2131886495;
    public static final int stringResB = 2131886178;
    public static final int stringResB0 = 2131886402;
    public static final int stringResB1 = 2131886497;
    public static final int stringResC = 2131886179;
    public static final int stringResC0 = 2131886403;
    public static final int stringResC1 = 2131886498;
    public static final int stringResD = 2131886180;
    public static final int stringResD0 = 2131886405;
    public static final int stringResD1 = 2131886499;
    public static final int stringResE = 2131886181;
    public static final int stringResE0 = 2131886406;
    public static final int stringResE1 = 2131886500;
    public static final int stringResF = 2131886182;
    public static final int stringResF0 = 2131886411;
    public static final int stringResF1 = 2131886501;
    public static final int stringResG = 2131886184;
    public static final int stringResG0 = 2131886412;
    public static final int stringResG1 = 2131886502;
    /**
     * From H on, uppercase letters carry only the base and 0 forms, so there is no stringResH1.
     */
    public static final int stringResH = 2131886190;
    public static final int stringResH0 = 2131886415;
    public static final int stringResI = 2131886193;
    public static final int stringResI0 = 2131886418;
    public static final int stringResJ = 2131886194;
    public static final int stringResJ0 = 2131886419;
    public static final int stringResK = 2131886197;
    public static final int stringResK0 = 2131886421;
    public static final int stringResL = 2131886200;
    public static final int stringResL0 = 2131886422;
    public static final int stringResM = 2131886202;
    public static final int stringResM0 = 2131886430;
    public static final int stringResN = 2131886211;
    public static final int stringResN0 = 2131886431;
    public static final int stringResO = 2131886266;
    public static final int stringResO0 = 2131886432;
    public static final int stringResP = 2131886268;
    public static final int stringResP0 = 2131886434;
    public static final int stringResQ = 2131886269;
    public static final int stringResQ0 = 2131886435;
    public static final int stringResR = 2131886270;
    public static final int stringResR0 = 2131886436;
    public static final int stringResS = 2131886271;
    public static final int stringResS0 = 2131886437;
    public static final int stringResT = 2131886272;
    public static final int stringResT0 = 2131886438;
    public static final int stringResU = 2131886273;
    public static final int stringResU0 = 2131886447;
    public static final int stringResV = 2131886276;
    public static final int stringResV0 = 2131886452;
    public static final int stringResW = 2131886277;
    public static final int stringResW0 = 2131886453;
    public static final int stringResX = 2131886278;
    public static final int stringResX0 = 2131886455;
    public static final int stringResY = 2131886282;
    public static final int stringResY0 = 2131886456;
    public static final int stringResZ = 2131886286;
    public static final int stringResZ0 = 2131886457;
    /**
     * Every lowercase letter has all three forms. The series runs from stringResSmallA
     * (2131886107) to stringResSmallZ1 (2131886494), which sits right below stringResA1
     * (2131886495).
     */
    public static final int stringResSmallA = 2131886107;
    public static final int stringResSmallA0 = 2131886287;
    public static final int stringResSmallA1 = 2131886458;
    public static final int stringResSmallB = 2131886108;
    public static final int stringResSmallB0 = 2131886288;
    public static final int stringResSmallB1 = 2131886459;
    public static final int stringResSmallC = 2131886111;
    public static final int stringResSmallC0 = 2131886292;
    public static final int stringResSmallC1 = 2131886461;
    public static final int stringResSmallD = 2131886112;
    public static final int stringResSmallD0 = 2131886293;
    public static final int stringResSmallD1 = 2131886462;
    public static final int stringResSmallE = 2131886114;
    public static final int stringResSmallE0 = 2131886294;
    public static final int stringResSmallE1 = 2131886463;
    public static final int stringResSmallF = 2131886115;
    public static final int stringResSmallF0 = 2131886306;
    public static final int stringResSmallF1 = 2131886464;
    public static final int stringResSmallG = 2131886119;
    public static final int stringResSmallG0 = 2131886307;
    public static final int stringResSmallG1 = 2131886468;
    public static final int stringResSmallH = 2131886125;
    public static final int stringResSmallH0 = 2131886308;
    public static final int stringResSmallH1 = 2131886469;
    public static final int stringResSmallI = 2131886126;
    public static final int stringResSmallI0 = 2131886309;
    public static final int stringResSmallI1 = 2131886470;
    public static final int stringResSmallJ = 2131886128;
    public static final int stringResSmallJ0 = 2131886315;
    public static final int stringResSmallJ1 = 2131886471;
    public static final int stringResSmallK = 2131886129;
    public static final int stringResSmallK0 = 2131886317;
    public static final int stringResSmallK1 = 2131886472;
    public static final int stringResSmallL = 2131886130;
    public static final int stringResSmallL0 = 2131886318;
    public static final int stringResSmallL1 = 2131886473;
    public static final int stringResSmallM = 2131886131;
    public static final int stringResSmallM0 = 2131886336;
    public static final int stringResSmallM1 = 2131886474;
    public static final int stringResSmallN = 2131886132;
    public static final int stringResSmallN0 = 2131886373;
    public static final int stringResSmallN1 = 2131886475;
    public static final int stringResSmallO = 2131886133;
    public static final int stringResSmallO0 = 2131886374;
    public static final int stringResSmallO1 = 2131886477;
    public static final int stringResSmallP = 2131886135;
    public static final int stringResSmallP0 = 2131886376;
    public static final int stringResSmallP1 = 2131886478;
    public static final int stringResSmallQ = 2131886136;
    public static final int stringResSmallQ0 = 2131886377;
    public static final int stringResSmallQ1 = 2131886479;
    public static final int stringResSmallR = 2131886140;
    public static final int stringResSmallR0 = 2131886378;
    public static final int stringResSmallR1 = 2131886481;
    public static final int stringResSmallS = 2131886142;
    public static final int stringResSmallS0 = 2131886379;
    public static final int stringResSmallS1 = 2131886485;
    public static final int stringResSmallT = 2131886143;
    public static final int stringResSmallT0 = 2131886380;
    public static final int stringResSmallT1 = 2131886486;
    public static final int stringResSmallU = 2131886145;
    public static final int stringResSmallU0 = 2131886381;
    public static final int stringResSmallU1 = 2131886488;
    public static final int stringResSmallV = 2131886150;
    public static final int stringResSmallV0 = 2131886382;
    public static final int stringResSmallV1 = 2131886489;
    public static final int stringResSmallW = 2131886151;
    public static final int stringResSmallW0 = 2131886383;
    public static final int stringResSmallW1 = 2131886490;
    public static final int stringResSmallX = 2131886152;
    public static final int stringResSmallX0 = 2131886384;
    public static final int stringResSmallX1 = 2131886491;
    public static final int stringResSmallY = 2131886156;
    public static final int stringResSmallY0 = 2131886394;
    public static final int stringResSmallY1 = 2131886492;
    public static final int stringResSmallZ = 2131886157;
    public static final int stringResSmallZ0 = 2131886395;
    public static final int stringResSmallZ1 = 2131886494;
}
