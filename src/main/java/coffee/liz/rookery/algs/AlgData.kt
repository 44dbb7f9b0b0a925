package coffee.liz.rookery.algs

/** Preloaded case dataset, keyed by set ("oll" / "pll"); insertion order is the listing order. */
val ALG_DATA: Map<String, List<AlgCase>> = mapOf(

    "pll" to listOf(

        AlgCase("pll", "H", "Edges Only", 1, listOf(
    "M2 U M2 U2 M2 U M2",
    "M2 U' M2 U2 M2 U' M2",
        )),
        AlgCase("pll", "Z", "Edges Only", 2, listOf(
    "M' U M2 U M2 U M' U2 M2",
    "y M' U' M2 U' M2 U' M' U2 M2",
    "y M2 U M2 U M' U2 M2 U2 M'",
    "M2 U' M2 U' M' U2 M2 U2 M'",
        )),
        AlgCase("pll", "Ua", "Edges Only", 4, listOf(
    "M2 U M U2 M' U M2",
    "R U' R U R U R U' R' U' R2",
    "y2 R2 U' R' U' R U R U R U' R",
        )),
        AlgCase("pll", "Ub", "Edges Only", 4, listOf(
    "M2 U' M U2 M' U' M2",
    "R2 U (R U R' U') R' U' R' U R'",
    "y2 R' U R' U' R' U' (R' U R U) R2",
    "y2 R' U R' U' R3 U' (R' U R U) R2",
        )),
        AlgCase("pll", "Aa", "Adjacent Corner Swap", 4, listOf(
    "x L2 D2 L' U' L D2 L' U L'",
    "y' x' L' U L' D2 L U' L' D2 L2",
    "y x R' U R' D2 R U' R' D2 R2",
    "y2 x' R2 D2 R' U' R D2 R' U R'",
        )),
        AlgCase("pll", "Ab", "Adjacent Corner Swap", 4, listOf(
    "x' L2 D2 L U L' D2 L U' L",
    "y x L U' L D2 L' U L D2 L2",
    "y2 x R2 D2 R U R' D2 R U' R",
    "y' x' R U' R D2 R' U R D2 R2",
        )),
        AlgCase("pll", "E", "Diagonal Corner Swap", 2, listOf(
    "x' L' U L D' L' U' L D L' U' L D' L' U L D",
    "x' R U' R' D R U R' D' R U R' D R U' R' D'",
        )),
        AlgCase("pll", "F", "Adjacent Corner Swap", 4, listOf(
    "R' U' F' R U R' U' R' F R2 U' R' U' R U R' U R",
        )),
        AlgCase("pll", "Ja", "Adjacent Corner Swap", 4, listOf(
    "x R2 F R F' R U2 r' U r U2",
    "y2 L' U' L F L' U' L U L F' L2 U L",
    "y' R' U L' U2 R U' R' U2 R L",
        )),
        AlgCase("pll", "Jb", "Adjacent Corner Swap", 4, listOf(
    "R U R' F' R U R' U' R' F R2 U' R'",
        )),
        AlgCase("pll", "Ra", "Adjacent Corner Swap", 4, listOf(
    "R U' R' U' R U R D R' U' R D' R' U2 R'",
    "R U R' F' R U2 R' U2 R' F R U R U2 R'",
    "y' L U2 L' U2 L F' L' U' L U L F L2",
        )),
        AlgCase("pll", "Rb", "Adjacent Corner Swap", 4, listOf(
    "R2 F R U R U' R' F' R U2 R' U2 R",
    "y' R' U2 R U2 R' F R U R' U' R' F' R2",
    "R' U2 R' D' R U' R' D R U R U' R' U' R",
        )),
        AlgCase("pll", "T", "Adjacent Corner Swap", 4, listOf(
    "R U R' U' R' F R2 U' R' U' (R U R') F'",
        )),
        AlgCase("pll", "Y", "Diagonal Corner Swap", 4, listOf(
    "F R U' R' U' R U R' F' R U R' U' R' F R F'",
    "F R' F R2 U' R' U' R U R' F' R U R' U' F'",
        )),

        AlgCase("pll", "V", "Diagonal Corner Swap", 4, listOf(
    "R' U R' U' y R' F' R2 U' R' U R' F R F",
    "R' U R' U' R D' R' D R' U D' R2 U' R2 D R2",
    "z D' R2 D R2 U R' D' R U' R U R' D R U' z'",
    "R U2 R' D R U' R U' R U R2 D R' U' R D2",
    "x' R' F R F' U R U2 R' U' R U' R' U2 R U R' U'",
        )),
        AlgCase("pll", "Na", "Diagonal Corner Swap", 1, listOf(
    "R U R' U R U R' F' R U R' U' R' F R2 U' R' U2 R U' R'",
    "z U R' D R2 U' R D' U R' D R2 U' R D'",
        )),
        AlgCase("pll", "Nb", "Diagonal Corner Swap", 1, listOf(
    "R' (U R U' R') F' U' F R U R' F R' F' R U' R",
    "z D' R U' R2 D R' U D' R U' R2 D R' U",
        )),

        AlgCase("pll", "Ga", "Adjacent Corner Swap", 4, listOf(
    "R2 U R' U R' U' R U' R2 (U' D) R' U R D'",
    "R2 u R' U R' U' R u' R2 y' R' U R",
        )),
        AlgCase("pll", "Gb", "Adjacent Corner Swap", 4, listOf(
    "R' U' R (U D') R2 U R' U R U' R U' R2 D",
    "y F' U' F R2 u R' U R U' R u' R2",
        )),
        AlgCase("pll", "Gc", "Adjacent Corner Swap", 4, listOf(
    "R2 U' R U' R U R' U R2 (U D') R U' R' D",
    "y2 R2 F2 R U2 R U2 R' F R U R' U' R' F R2",
    "R2 u' R U' R U R' u R2 y R U' R'",
        )),
        AlgCase("pll", "Gd", "Adjacent Corner Swap", 4, listOf(
    "R U R' (U' D) R2 U' R U' R' U R' U R2 D'",
    "R U R' y' R2 u' R U' R' U R' u R2",
        )),
    ),

    "oll" to listOf(

        AlgCase("oll", "1", "Dot", 2, listOf(
    "R U2 R' R' F R F' U2 R' F R F'",
        )),
        AlgCase("oll", "2", "Dot", 4, listOf(
    "r U r' U2 r U2 R' U2 R U' r'",
    "y' F R U R' U' F' f R U R' U' f'",
    "y' F R U R' U' S R U R' U' f'",
        )),
        AlgCase("oll", "3", "Dot", 4, listOf(
    "r' R2 U R' U r U2 r' U M'",
    "y F U R U' R' F' U F R U R' U' F'",
    "y' f R U R' U' f' U' F R U R' U' F'",
        )),
        AlgCase("oll", "4", "Dot", 4, listOf(
    "M U' r U2 r' U' R U' R' M'",
    "y F U R U' R' F' U' F R U R' U' F'",
    "y' f R U R' U' f' U F R U R' U' F'",
        )),

        AlgCase("oll", "5", "Square Shape", 4, listOf(
    "l' U2 L U L' U l",
    "y2 r' U2 R U R' U r",
        )),
        AlgCase("oll", "6", "Square Shape", 4, listOf(
    "r U2 R' U' R U' r'",
        )),
        AlgCase("oll", "7", "Small Lightning Bolt", 4, listOf(
    "r U R' U R U2 r'",
        )),
        AlgCase("oll", "8", "Small Lightning Bolt", 4, listOf(
    "l' U' L U' L' U2 l",
    "R U2 R' U2 R' F R F'",
    "y2 r' U' R U' R' U2 r",
        )),
        AlgCase("oll", "9", "Fish Shape", 4, listOf(
    "R U R' U' R' F R2 U R' U' F'",
        )),
        AlgCase("oll", "10", "Fish Shape", 4, listOf(
    "R U R' U R' F R F' R U2 R'",
    "y2 r U R' U R U' R' U' r' R (U R U' R')",
        )),
        AlgCase("oll", "11", "Small Lightning Bolt", 4, listOf(
    "r U R' U R' F R F' R U2 r'",
    "y2 r' R2 U R' U R U2 R' U M'",
        )),
        AlgCase("oll", "12", "Small Lightning Bolt", 4, listOf(
    "M' R' U' R U' R' U2 R U' R r'",
        )),

        AlgCase("oll", "13", "Knight Move Shape", 4, listOf(
    "F U R U' R2 F' R U R U' R'",
    "r U' r' U' r U r' y' R' U R",
        )),
        AlgCase("oll", "14", "Knight Move Shape", 4, listOf(
    "R' F R U R' F' R F U' F'",
        )),
        AlgCase("oll", "15", "Knight Move Shape", 4, listOf(
    "l' U' l L' U' L U l' U l",
    "y2 r' U' r R' U' R U r' U r",
        )),
        AlgCase("oll", "16", "Knight Move Shape", 4, listOf(
    "r U r' R U R' U' r U' r'",
        )),

        AlgCase("oll", "17", "Dot", 4, listOf(
    "F R' F' R2 r' U R U' R' U' M'",
    "y2 R U R' U R' F R F' U2 R' F R F'",
        )),
        AlgCase("oll", "18", "Dot", 4, listOf(
    "r U R' U R U2 r' r' U' R U' R' U2 r",
    "y R U2 R' R' F R F' U2 M' (U R U' r')",
        )),
        AlgCase("oll", "19", "Dot", 4, listOf(
    "r' R U R U R' U' M' R' F R F'",
        )),
        AlgCase("oll", "20", "Dot", 1, listOf(
    "r U R' U' M2 U R U' R' U' M'",
    "r' R U (R U R' U') M2 U R U' r'",
        )),
        AlgCase("oll", "21", "Cross", 2, listOf(
    "R U2 R' U' R U R' U' R U' R'",
    "y R U R' U R U' R' U R U2 R'",
        )),
        AlgCase("oll", "22", "Cross", 4, listOf(
    "R U2 (R2 U' R2 U' R2) U2 R",
        )),
        AlgCase("oll", "23", "Cross", 4, listOf(
    "R2 D' R U2 R' D R U2 R",
    "y2 R2 D R' U2 R D' R' U2 R'",
        )),
        AlgCase("oll", "24", "Cross", 4, listOf(
    "r U R' U' r' F R F'",
    "y R U R D R' U' R D' R2",
        )),
        AlgCase("oll", "25", "Cross", 4, listOf(
    "F' r U R' U' r' F R",
    "y' R' F R B' R' F' R B",
        )),
        AlgCase("oll", "26", "Cross", 4, listOf(
    "(R U2 R') U' R U' R'",
    "y' R' U' R U' R' U2 R",
        )),
        AlgCase("oll", "27", "Cross", 4, listOf(
    "R U R' U R U2 R'",
    "y' R' U2 (R U R' U) R",
        )),

        AlgCase("oll", "28", "Corners Oriented", 4, listOf(
    "r U R' U' r' R U R U' R'",
        )),

        AlgCase("oll", "29", "Awkward Shape", 4, listOf(
    "R U R' U' R U' R' F' U' F R U R'",
        )),
        AlgCase("oll", "30", "Awkward Shape", 4, listOf(
    "F R' F R2 U' R' U' R U R' F2",
    "F U (R U2 R' U') R U2 R' U' F'",
        )),
        AlgCase("oll", "31", "P Shape", 4, listOf(
    "R' U' F U R U' R' F' R",
        )),
        AlgCase("oll", "32", "P Shape", 4, listOf(
    "L U F' U' L' U L F L'",
    "y2 S R U R' U' R' F R f'",
        )),
        AlgCase("oll", "33", "T Shape", 4, listOf(
    "R U R' U' R' F R F'",
        )),
        AlgCase("oll", "34", "C Shape", 4, listOf(
    "R U R2 U' R' F R U R U' F'",
    "R U R' U' B' R' F R F' B",
        )),
        AlgCase("oll", "35", "Fish Shape", 4, listOf(
    "R U2 R' R' F R F' R U2 R'",
        )),
        AlgCase("oll", "36", "W Shape", 4, listOf(
    "L' U' L U' L' U L U L F' L' F",
    "y2 R' U' R U' R' U R U R B' R' B",
        )),
        AlgCase("oll", "37", "Fish Shape", 4, listOf(
    "F R' F' R U R U' R'",
    "F R U' R' U' R U R' F'",
        )),
        AlgCase("oll", "38", "W Shape", 4, listOf(
    "R U R' U R U' R' U' R' F R F'",
        )),
        AlgCase("oll", "39", "Big Lightning Bolt", 4, listOf(
    "L F' L' U' L U F U' L'",
    "y2 R B' R' U' R U B U' R'",
        )),
        AlgCase("oll", "40", "Big Lightning Bolt", 4, listOf(
    "R' F R U R' U' F' U R",
        )),
        AlgCase("oll", "41", "Awkward Shape", 4, listOf(
    "R U R' U R U2 R' F R U R' U' F'",
        )),
        AlgCase("oll", "42", "Awkward Shape", 4, listOf(
    "R' U' R U' R' U2 R F R U R' U' F'",
        )),

        AlgCase("oll", "43", "P Shape", 4, listOf(
    "F' U' L' U L F",
    "R' U' F R' F' R U R",
        )),
        AlgCase("oll", "44", "P Shape", 4, listOf(
    "F U R U' R' F'",
    "y2 f R U R' U' f'",
        )),
        AlgCase("oll", "45", "T Shape", 4, listOf(
    "F R U R' U' F'",
        )),
        AlgCase("oll", "46", "C Shape", 4, listOf(
    "R' U' R' F R F' U R",
        )),
        AlgCase("oll", "47", "Small L Shape", 4, listOf(
    "R' U' R' F R F' R' F R F' U R",
    "F' L' U' L U L' U' L U F",
    "y' F U R U' R' F' R U R' U R U2 R'",
        )),
        AlgCase("oll", "48", "Small L Shape", 4, listOf(
    "F R U R' U' R U R' U' F'",
        )),
        AlgCase("oll", "49", "Small L Shape", 4, listOf(
    "r U' r2 U r2 U r2 U' r",
        )),
        AlgCase("oll", "50", "Small L Shape", 4, listOf(
    "r' U r2 U' r2 U' r2 U r'",
        )),
        AlgCase("oll", "51", "I Shape", 4, listOf(
    "F U R U' R' U R U' R' F'",
    "y2 f R U R' U' R U R' U' f'",
        )),
        AlgCase("oll", "52", "I Shape", 4, listOf(
    "R U R' U R U' B U' B' R'",
    "y2 R' F' U' F U' (R U R' U) R",
    "R U R' U R U' y R U' R' F'",
        )),
        AlgCase("oll", "53", "Small L Shape", 4, listOf(
    "l' U2 L U L' U' L U L' U l",
    "y2 r' U2 (R U R' U') R U R' U r",
    "y r' U' R U' R' U R U' R' U2 r",
        )),
        AlgCase("oll", "54", "Small L Shape", 4, listOf(
    "(r U2 R' U') R U R' U' R U' r'",
    "y r U R' U R U' R' U R U2 r'",
        )),
        AlgCase("oll", "55", "I Shape", 2, listOf(
    "R' F R U R U' R2 F' R2 U' R' U R U R'",
    "y R U2 R2 U' R U' R' U2 F R F'",
        )),
        AlgCase("oll", "56", "I Shape", 2, listOf(
    "(r' U' r) U' R' U R U' R' U R r' U r",
    "(r U r') U R U' R' U R U' R' (r U' r')",
    "(r U r') U R U' R' U R U' M' U' r'",
        )),
        AlgCase("oll", "57", "Corners Oriented", 2, listOf(
    "R U R' U' M' U R U' r'",
        )),
    ),
)
