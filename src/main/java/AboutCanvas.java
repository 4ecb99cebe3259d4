/*
 * Draws a scrollable about screen: a logo centred on the first screenful and six text lines below
 * it, shifted one text line per key step. The constructor makes the canvas current at once, and
 * the first paint fixes the size and where the text starts. handleKey changes scrollOffset and
 * repaints, and Back returns to the main list.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Класс о программе
// Класс является наследником класса Canvas и сам рисует своё содержимое
public class AboutCanvas extends Canvas implements CommandListener
{
	private Command backCommand;
	private Display display;
	private PasswordsGuardian app;
	
	int width;
	int height;
	int curY;
	
	private Font font;
	int lineHeight;
	
	boolean firstPaint;
	
	/**
	 * Scroll position in whole lines: 0 is the top, and each step down makes it one more negative.
	 */
	int scrollOffset;
	
	// Конструктор класса
	public AboutCanvas()
	{
		scrollOffset = 0;
		firstPaint = true;
		curY = 0;
		
		// Обработчик комманды
		backCommand = new Command("Back", Command.BACK, 1);
		
		this.addCommand(backCommand);
		this.setCommandListener(this);
		
		app = PasswordsGuardian.getInstance();
		display = Display.getDisplay(app);
		
		display.setCurrent(this);
	}
	
	public void paint(Graphics g)
	{
		if(firstPaint)
		{
			firstPaint = false;
			width = g.getClipWidth();
			height = g.getClipHeight();
			// Text begins below the first screenful, at least 96 pixels down, so it is reached by
			// scrolling; a height of 80 gives 96.
			curY = height < 96 ? 96 : height;
		}
		
		int oldColor = g.getColor(); 
        g.setColor(255, 255, 255); 
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(oldColor);
        
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		lineHeight = font.getHeight();
		
		// Rounds curY up to a whole number of lines, e.g. 96 with 13-pixel lines becomes 104;
		// later paints leave it unchanged.
		while(curY %lineHeight != 0)
		{
			curY++;	
		}
		
		// Shifts all content, the logo included, up by scrollOffset lines, then one pixel down.
		g.translate(0, scrollOffset *lineHeight +1);
		
		try
		{
			Image image = Image.createImage("/logo.png");
			g.drawImage(image, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
		}
		catch(IOException e) { }
		
		g.drawString("Passwords Guardian", 6, curY +0*lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("Version 1.0", 6, curY +1*lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("Copyright © 2004", 6, curY +2*lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("by Sample Developer", 6, curY +3*lineHeight, Graphics.LEFT | Graphics.TOP);
		g.drawString("author@mail.example", 6, curY +4*lineHeight, Graphics.LEFT | Graphics.TOP);
		g.drawString("http://site.example", 6, curY +5*lineHeight, Graphics.LEFT | Graphics.TOP);
		
		if(scrollOffset *lineHeight +lineHeight <= 0)
		{
			// Up arrow, shown once scrolled at least one line; the abs term cancels the shift, so
			// it stays at screen rows 2 to 5.
			g.drawLine(width -6, Math.abs(scrollOffset *lineHeight) +4, width -12, Math.abs(scrollOffset *lineHeight) +4);
			g.drawLine(width -7, Math.abs(scrollOffset *lineHeight) +3, width -11, Math.abs(scrollOffset *lineHeight) +3);
			g.drawLine(width -8, Math.abs(scrollOffset *lineHeight) +2, width -10, Math.abs(scrollOffset *lineHeight) +2);
			g.drawLine(width -9, Math.abs(scrollOffset *lineHeight) +1, width -9, Math.abs(scrollOffset *lineHeight) +1);
		}
		
		// Down arrow, shown while the top of the last line is still past the bottom edge; it is
		// held near the bottom of the screen the same way.
		if(scrollOffset *lineHeight > ((lineHeight *5 +curY) -height) *-1)
		{
			g.drawLine(width -9, Math.abs(scrollOffset *lineHeight) +height -3, width -9, Math.abs(scrollOffset *lineHeight) +height -3);
			g.drawLine(width -8, Math.abs(scrollOffset *lineHeight) +height -4, width -10, Math.abs(scrollOffset *lineHeight) +height -4);
			g.drawLine(width -7, Math.abs(scrollOffset *lineHeight) +height -5, width -11, Math.abs(scrollOffset *lineHeight) +height -5);
			g.drawLine(width -6, Math.abs(scrollOffset *lineHeight) +height -6, width -12, Math.abs(scrollOffset *lineHeight) +height -6);
		}
	}

	void handleKey(int key)
	{
		// Up, left, 2 and 4 scroll toward the top but stop at 0; down, right, 8 and 6 scroll on
		// while a limit from curY, six lines and the height allows.
		if((getGameAction(key) == Canvas.UP || getGameAction(key) == Canvas.LEFT || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4))
		{
			if(scrollOffset *lineHeight +lineHeight <= 0)
			{
				scrollOffset ++;
			}
		}
		else if((getGameAction(key) == Canvas.DOWN || getGameAction(key) == Canvas.RIGHT || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM6))
		{
			if(scrollOffset *lineHeight > ((lineHeight *6 +curY) -height) *-1)
			{
				scrollOffset --;
			}
		}		
		repaint();
	}
	
	/**
	 * Scrolling acts on release and repeat rather than press, so a tap moves one line and a held
	 * key keeps moving.
	 */
	public void keyReleased(int key)
	{
		handleKey(key);
	}
	
	public void keyRepeated(int key)
	{
		handleKey(key);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == backCommand) // Была нажата кнопка Назад
	 	{
	 		PasswordListScreen.showMainScreen();
	 	}
	}
}
