/*
 * Turns a confirmed production record in JSON into printable pages: either a compact label or a
 * full sheet with an ingredient table. The constructor checks every field and builds the header,
 * ingredient and footer rows as pre-measured text layouts. It then splits the ingredients into
 * pages that fit between the header and the footer. render draws one page onto a white bitmap, and
 * encode turns that page into the printer's byte stream. All positions are computed once in the
 * constructor, so the height sums there and in render must stay in step.
 */
package it.britero.tracciaiq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductionLabel {
    /**
     * Left inset in dots for all text, and the top offset of the first header row.
     */
    private static final int MARGIN=24;
    final int width, height;
    private final int gap;
    final String name, lot;
    final boolean fullSheet;
    final Dymo4xlProtocol.Layout paper;
    private final List<Row> header=new ArrayList<>();
    private final List<Row> ingredients=new ArrayList<>();
    private final Row footer;
    private final int contentY, footerY;
    /**
     * Each entry is a half-open range {first, end} of indexes into ingredients, as render iterates
     * it.
     */
    private final List<int[]> pages;

    ProductionLabel(String json, boolean sheet) throws Exception {
        fullSheet=sheet; paper=sheet?new Dymo4xlProtocol.Layout(104.0,159.0):new Dymo4xlProtocol.Layout(54.0,101.0);
        // Height converts the paper length less 6 mm into dots at 300 per inch; if lengthMm is
        // 101, that is floor(95 × 300 / 25.4) = 1122. Sheet rows get no gap so that the borders of
        // adjacent table rows meet, while labels keep 14 dots between ingredient blocks.
        width=paper.widthDots; height=(int)Math.floor((paper.lengthMm-6.0)*Dymo4xlProtocol.DPI/25.4); gap=sheet?0:14;
        JSONObject d=new JSONObject(json);
        // Only version 1 records in confirmed status are accepted; anything else stops
        // construction before any row is built.
        if(d.getInt("version")!=1 || !"confirmed".equals(d.getString("status"))) throw new IllegalArgumentException("Scheda non confermata.");
        name=text(d,"productName"); lot=text(d,"internalLot"); String business=text(d,"business"), responsible=text(d,"responsible");
        // The product code must be positive, and dates must be ISO local dates or LocalDate.parse
        // throws.
        int outputCode=d.getInt("productCode"); if(outputCode<1) throw new IllegalArgumentException("Codice prodotto non valido."); String date=date(text(d,"productionDate"));
        // Header rows are drawn in list order: the sheet adds a title, address, totals and the
        // table heading row, while the label ends with a heading above the ingredient blocks.
        if(sheet) header.add(block("SCHEDA DI PRODUZIONE · LOTTO INTERNO",28,true));
        header.add(block(business,sheet?32:26,true));
        String address=opt(d,"address",300); if(sheet && !address.isEmpty()) header.add(block(address,24,false));
        header.add(block(name,sheet?44:40,true));
        header.add(block("Codice "+outputCode+" · Produzione "+date,sheet?28:24,false));
        header.add(block("LOTTO "+lot,sheet?40:34,true));
        if(sheet){
            String yield=number(d.getDouble("outputQty"))+" "+text(d,"outputUnit");
            // Packages and total weight may be null and then show a dash; when present they must
            // be positive, like the yield.
            String packages=d.isNull("packages")?"—":number(d.getDouble("packages"));
            String weight=d.isNull("totalWeightKg")?"—":number(d.getDouble("totalWeightKg"))+" kg";
            header.add(block("Quantità prodotta: "+yield+" · Confezioni: "+packages+" · Peso totale: "+weight,26,false));
            header.add(block("Data scheda: "+date(text(d,"documentDate")),24,false));
            header.add(new TableRow(new String[]{"Ingrediente","Quantità","Lotto materia prima","Fornitore","Scadenza"},true));
        } else header.add(block("INGREDIENTI UTILIZZATI",23,true));
        // Uses the same sum as render: the top margin plus each header height plus 10 dots. With
        // header rows 40 and 30 high, contentY is 24+50+40=114.
        int y=MARGIN; for(Row r:header){ y+=r.height()+10; }
        contentY=y; JSONArray processes=d.getJSONArray("processes");
        // Requires between 1 and 10 treatments of up to 100 characters each, joined with " · "
        // into the footer.
        if(processes.length()==0 || processes.length()>10) throw new IllegalArgumentException("Trattamenti non validi.");
        StringBuilder treatments=new StringBuilder();
        for(int i=0;i<processes.length();i++){ String process=processes.getString(i); if(process.length()>100) throw new IllegalArgumentException("Trattamento troppo lungo."); if(i>0) treatments.append(" · "); treatments.append(process); }
        String footerText=(sheet?"Trattamenti: ":"")+treatments+"\nResponsabile: "+responsible;
        String notes=opt(d,"notes",1000); if(sheet && !notes.isEmpty()) footerText+="\nNote: "+notes;
        if(sheet) footerText+="\nFirma del responsabile: ________________________";
        // The footer's bottom sits 60 dots above the end of the paper, leaving the band where
        // render draws the page mark at height−49.
        footer=block(footerText,sheet?25:22,false); footerY=height-MARGIN-36-footer.height();
        // Ingredient rows may use the space from contentY down to 22 dots above the footer.
        int avail=footerY-contentY-22;
        JSONArray values=d.getJSONArray("ingredients");
        // Allows up to 500 ingredients. Each becomes a five-cell table row on the sheet or a
        // name-and-lot block on the label, and only their heights go to pagination.
        if(values.length()==0 || values.length()>500) throw new IllegalArgumentException("Elenco ingredienti non valido.");
        int[] heights=new int[values.length()];
        for(int i=0;i<values.length();i++){
            JSONObject value=values.getJSONObject(i); Row row=sheet
                    ?new TableRow(new String[]{text(value,"name"),number(value.getDouble("quantity"))+" "+text(value,"unit"),text(value,"lot"),text(value,"supplier"),date(text(value,"expiry"))},false)
                    :new IngredientRow(text(value,"name"),text(value,"lot"));
            ingredients.add(row); heights[i]=row.height();
        }
        pages=LabelPagination.paginate(heights, avail, gap);
    }

    String format(){ return fullSheet?"104 × 159 mm":"54 × 101 mm"; }
    int pageCount(){ return pages.size(); }

    Bitmap render(int page){
        // Page indexes are zero-based; the printed mark shows page+1, so page 0 of 3 reads 1/3.
        if(page<0 || page>=pages.size()) throw new IllegalArgumentException("Etichetta non trovata.");
        Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap); canvas.drawColor(Color.WHITE);
        // The header and footer repeat on every page; only the slice of ingredients changes.
        int y=MARGIN; for(Row row:header){ row.draw(canvas,y); y+=row.height()+10; }
        int py=contentY; int[] range=pages.get(page);
        for(int i=range[0];i<range[1];i++){ Row row=ingredients.get(i); row.draw(canvas,py); py+=row.height()+gap; }
        footer.draw(canvas,footerY);
        Row pageMark=block("HaccpIQ · "+(fullSheet?"Scheda ":"Etichetta ")+(page+1)+"/"+pages.size(),22,false); pageMark.draw(canvas,height-49);
        return bitmap;
    }

    byte[] encode(int page){
        Bitmap bitmap=render(page);
        // Pixels are copied row by row as ARGB ints and passed to the encoder with the label
        // length. The bitmap is recycled in finally, so its memory is released even when encoding
        // throws.
        try{ int[] pixels=new int[width*height]; bitmap.getPixels(pixels,0,width,0,0,width,height); return Dymo4xlProtocol.encode(width,height,paper.labelLengthDots,pixels); }
        finally{ bitmap.recycle(); }
    }

    /**
     * height() must equal the space that draw() covers, since every y position is built up from
     * it.
     */
    private interface Row { int height(); void draw(Canvas canvas,int y); }

    private static final class Block implements Row {
        private final StaticLayout text; Block(String value,int size,boolean bold,int blockWidth){ text=layout(value,size,bold,blockWidth); }
        @Override public int height(){ return text.getHeight(); }
        @Override public void draw(Canvas canvas,int y){ canvas.save(); canvas.translate(MARGIN,y); text.draw(canvas); canvas.restore(); }
    }

    /**
     * The name in bold sits above a "Lotto" line, 2 dots apart; height counts that gap so the next
     * row does not overlap.
     */
    private final class IngredientRow implements Row {
        private final Row ingredient, lot;
        IngredientRow(String name,String batch){
            ingredient=block(name,28,true); lot=block("Lotto "+batch,25,false);
        }
        @Override public int height(){ return ingredient.height()+lot.height()+2; }
        @Override public void draw(Canvas canvas,int y){ ingredient.draw(canvas,y); lot.draw(canvas,y+ingredient.height()+2); }
    }

    private final class TableRow implements Row {
        private final StaticLayout[] cells=new StaticLayout[5]; private final int[] widths=new int[5]; private final int rowHeight;
        TableRow(String[] values,boolean heading){
            // Column shares are 27, 10, 20, 25 and 18 percent of the inner width, cut to ints; an
            // inner width of 1000 gives 270, 100, 200, 250 and 180.
            int total=width-2*MARGIN, used=0; double[] shares={.27,.10,.20,.25,.18}; int max=0;
            for(int i=0;i<5;i++){
                // the last column takes whatever the rounded shares left over
                widths[i]=i==4?total-used:(int)(total*shares[i]); used+=widths[i];
                // Text wraps 16 dots narrower than its cell to leave 8 dots of padding on each
                // side; the row is as tall as its tallest cell plus that padding.
                cells[i]=layout(values[i],heading?23:25,heading,widths[i]-16); max=Math.max(max,cells[i].getHeight());
            }
            rowHeight=max+16;
        }
        @Override public int height(){ return rowHeight; }
        @Override public void draw(Canvas canvas,int y){
            // Each cell gets a 1-dot black border; with a gap of 0, consecutive rows share an
            // edge.
            Paint stroke=new Paint(); stroke.setColor(Color.BLACK); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(1);
            int x=MARGIN;
            for(int i=0;i<cells.length;i++){
                canvas.drawRect(x,y,x+widths[i],y+rowHeight,stroke); canvas.save(); canvas.translate(x+8,y+8); cells[i].draw(canvas); canvas.restore(); x+=widths[i];
            }
        }
    }

    private Row block(String t,int size,boolean bold){ return new Block(t,size,bold,width-2*MARGIN); }
    private static String date(String iso){ return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd/MM/yyyy",Locale.ITALY)); }
    /**
     * Accepts only positive finite values and formats them Italian style with a decimal comma, no
     * grouping and up to six decimals, so 1234.5 prints as 1234,5.
     */
    private static String number(double v){
        if(!Double.isFinite(v) || v<=0) throw new IllegalArgumentException("Quantità della scheda non valida.");
        NumberFormat f=NumberFormat.getNumberInstance(Locale.ITALY); f.setMaximumFractionDigits(6); f.setGroupingUsed(false); return f.format(v);
    }
    /**
     * For required strings, a missing key throws from getString, and values that are blank or
     * longer than 300 characters after trimming are rejected.
     */
    private static String text(JSONObject o,String k) throws Exception { String v=o.getString(k).trim(); if(v.isEmpty()||v.length()>300) throw new IllegalArgumentException("Campo etichetta non valido: "+k); return v; }
    /**
     * Optional strings default to empty but are still capped at max characters.
     */
    private static String opt(JSONObject o,String k,int max)throws Exception{ String v=o.optString(k,"").trim(); if(v.length()>max) throw new IllegalArgumentException("Campo etichetta troppo lungo: "+k); return v; }
    /**
     * Rows are measured with the same layout they later draw, so the stored heights match what is
     * printed. The layout adds no font padding, puts 2 extra dots between lines and never
     * hyphenates.
     */
    private static StaticLayout layout(String text,int size,boolean bold,int blockWidth){
        TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        return StaticLayout.Builder.obtain(text,0,text.length(),paint,blockWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(2,1).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build();
    }
}
