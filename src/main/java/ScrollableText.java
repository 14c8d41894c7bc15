import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {

    private String text;
    private short[] lineOffsets;//смещения начал строк в строке text
    private short[] lineLengths;//длины в символах
    private int lineCount;//количество строк в textbox
    private Font font;
    private int lineHeight;
    private int visibleLines;
    private int topLine; //индекс верхней видимой строки
    private int originX;//начало координат
    private int originY;//начало координат
    private int textWidth;//ширина
    private int trackHeight;//длина трека скроллбара

    public final void paint(Graphics g, int color){

        g.setFont(font);

        //вывод текста
        int y = originY;
        g.setColor(color);
        for(int i=0; i<visibleLines; i++){

            // Stops early when the text has fewer lines than the visible rows.
            if(i+topLine >= lineCount){
                break;
            }

            g.drawSubstring(text, lineOffsets[topLine+i], lineLengths[topLine+i], originX+1, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        
        //вывод скроллбара
        g.setColor(0xC0C0FF);
        g.fillRect(originX+textWidth+1, originY, 8, trackHeight);

        g.setColor(0x4040FF);

        if(lineCount-visibleLines <= 0){//нельзя скроллить, рисуем затемненный скроллбар на всю длину
            g.fillRect(originX+textWidth+1, originY, 8, trackHeight);
        }
        else{//показываем положение текстовика по скроллбару

            // The thumb is proportional: topLine 10 of 40 lines on a 100-pixel track starts 25
            // pixels down, and 6 visible lines make it 15 pixels tall.
            g.fillRect(originX+textWidth+1,
                            originY+topLine*trackHeight/lineCount,
                            8,
                            visibleLines*trackHeight/lineCount);
        }
        
        g.setColor(0x7F7F7F);//темно-серый
        g.drawLine(originX, originY, originX, originY + trackHeight);//левая граница
        g.drawLine(originX, originY, originX + textWidth, originY);//верхняя граница
        
        g.setColor(0xFFFFFF); //белый
        g.drawLine(originX+textWidth, originY+trackHeight-1, originX, originY+trackHeight-1);//нижняя граница
        g.drawLine(originX+textWidth, originY+trackHeight, originX+textWidth, originY);//правая граница
    }

    public ScrollableText(Font font,
                                   String text,
                                   int originX, int originY,
                                   int textWidth, int trackHeight){

        this.originX = originX;
        this.originY = originY;
        // Width left for text after 8 pixels of scrollbar and 2 of borders, so 100 gives 90.
        this.textWidth = textWidth - 8 - 2;
        this.trackHeight = trackHeight;
        this.text = text;
        this.font = font;

        int textLen = this.text.length();
        // с запасом: в полтора раза больше количества символов - иначе перевыделим позднее
        lineOffsets = new short[textLen * 3 / 2];
        lineLengths = new short[textLen * 3 / 2];

        for(short offset = 0; offset<textLen-4;){

            int newoffset;
            int linelen;

            // When the tables are full, both arrays are copied into new ones with 64 spare slots.
            if(lineCount >= lineLengths.length){

                // realloc'им, если надо
                short[] lineLengths2 = new short[lineCount+64];
                for(int i=0;i<lineCount;i++){
                    lineLengths2[i] = lineLengths[i];
                }
                lineLengths = lineLengths2;

                short[] lineOffsets2 = new short[lineCount+64];
                for(int i=0;i<lineCount;i++){
                    lineOffsets2[i] = lineOffsets[i];
                }
                lineOffsets = lineOffsets2;
            }

            lineOffsets[lineCount] = offset;

            char prevchar = '\0';

            // подбираем длину строки: пока помещается по ширине и не встретился перенос строки
            for(linelen = 1;linelen<textLen-offset-1 && font.substringWidth(text, offset, linelen) <= this.textWidth;linelen++){

                prevchar = text.charAt(offset+linelen-1);

                // это значит, что предыдущий символ - перенос строки, вываливаемся
                if (prevchar == '\r' || prevchar == '\n'){
                    break;
                }
            }
            // Drop the last tried character: either it overflowed the width or it is the line
            // break itself.
            linelen--;

           //дошли что конца - выходим
            if (linelen >= textLen-offset){
                break;
            }

            // попался символ переноса строки, определяем код, сдвигаем параметры строк, идем дальше
            if (prevchar == '\r' || prevchar == '\n'){

                // сохраняем длину текущей и смещение следующей
                lineLengths[lineCount] = (short)linelen;

                // если следом идет другой символ переноса (пара \r\n или \n\r) - скипаем и его
                if ((text.charAt(offset+linelen+1) == '\r' || text.charAt(offset+linelen+1) == '\n' ) && prevchar != text.charAt(offset+linelen+1)){
                    // A mixed pair counts as one break; two equal break characters in a row leave
                    // an empty line between them.
                    newoffset = offset + linelen + 2;
                }
                else{
                    newoffset = offset + linelen + 1;
                }
            }
            else{
                newoffset = offset + linelen;//следующая строка начнется со следующего символа

                //сохраняем длину текущей строки
                lineLengths[lineCount] = (short)linelen;
            }

            offset = (short)newoffset;
            lineCount++;
        }

        lineHeight = font.getHeight() + 2;//vertical gap
        // With a 14-pixel font, lines are 16 pixels apart, so a 100-pixel track shows 6 lines.
        visibleLines = trackHeight / lineHeight;

        if(visibleLines < 1 ){
            visibleLines = 1;
        }
    }
    
    public final void scrollUp(){

        if(topLine>0){
            topLine--;
        }
    }

    public final void scrollDown(){

        // topLine never passes lineCount minus visibleLines, so the last page stays full.
        if(topLine < (lineCount-visibleLines)){
            topLine++;
        }
    }
}
