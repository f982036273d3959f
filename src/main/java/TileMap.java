import com.siemens.mp.color_game.TiledLayer;

import javax.microedition.lcdui.Image;

// A level map: the cells above 0 are set from the tile array
public class TileMap extends TiledLayer {

   public TileMap(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] cells, int screenWidth, int screenHeight) {
      super(columns, rows, image, tileWidth, tileHeight);
      for (int i = 0; i < cells.length; i++) {
         // Cells of 0 or below are not set and stay empty. Cell i lies in column i % columns and
         // row i / columns; with 20 columns, i = 45 is column 5, row 2.
         if (cells[i] > 0) {
            setCell(i % columns, i / columns, cells[i]);
         }
      }
   }
}
