/**
 * Constant table of twenty-six scene names, map00 through map25, in stage order; interface fields
 * are implicitly static and final.
 */
public interface GameData {
    // the map /scene/<name>.bin of each stage
    String[] sceneNames = {
            "map00", "map01", "map02", "map03", "map04", "map05", "map06", "map07", "map08", "map09", "map10", "map11", "map12",
            "map13", "map14", "map15", "map16", "map17", "map18", "map19", "map20", "map21", "map22", "map23", "map24", "map25"
    };
}
