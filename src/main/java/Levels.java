public interface Levels {
    // the tile table under /scene/ of each stage, and how many tiles it holds
    String[] sceneFiles = {
            "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak",
            "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak",
            "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak", "tiles.pak"
    };
    int[] sceneImageCounts = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
}
