package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
* Все экраны меню используют этот класс.
*/
public final class MenuScreen extends GameScreen {
    // вспомогательные переменные
    private static int lineHeight; //высота строки
    private static long stateTime; // время начала анимации
    private static int transProgress; // прогресс анимации (0-100)
    private static long hintTime; // время следующего звукового сигнала
    private static int pageIndex; //индекс текущей страницы
    private static int itemIndex; //индекс текущего элемента
    private static int scrollPos; //индекс верхней строки (для скролируемых списков)
    private static int transMode; //текущий режим анимации
    private static int menuMode; // выбранный режим (1 или 2, +10 после подтверждения)
    private static int pendingAction; // отложенное действие, выполняется в update()
    private static int pendingCommand; //ожидающая выполнения команда
    private static int nextPage; //следующая страница (ожидающая показа)
    private static int returnPage; //страница, которая рисуется под диалогом
    private static int savedScroll;   //скролл, сохраненный для возврата назад
    private long pageStart = 0;

    // исходные пункты страницы 10, пока вместо них показан расширенный список
    public MenuItem[] originalItems = null;

    public static StringTable texts = null;  
    public static Settings options = null; //текущие настройки, доступные пользователю
    public static CounterStore fighterStats = null;   // статистика бойцов
    public static GameState progress = null;   // данные о текущем поединке
    public static boolean firstRun = false;
    public static boolean skipNextUnload = false;
    public static boolean paused = false;
    public static boolean battleReady = false;
    public static boolean needsRedraw = false;//нуждается в перерисовке фоновой страницы
    public static boolean gameOver = false;
    public static boolean hardMode = false;
    public static boolean hasMultiLine = false; //названия языков не помещаются в одну строку
    // подготовленные (разбитые на строки) тексты для строк из rowIds
    public static String[][] rowTexts = null;
    public static final int[] rowIds = new int[]{
            54, 50, 41, 43, 45, 46, -10, -11, -12, 12, -13, -14, -15, -16, 74, 75, -18, 18,
            84, 86, 94, 95, 99, 100
    };
    // шрифт для строки: 1 - мелкий, 2 - средний, 3 - крупный
    public static final int[] rowKinds = new int[]{
            2, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1
    };
    // ссылки на ресурсы, которые загружаются и используются меню
    public static TextPanel messageBox = null;
    public static MIDlet midlet = null; // главный класс мидлета 
    public static ExtendedFont fontBig = null; //Большой шрифт
    public static ExtendedFont fontMiddle = null;// Средний шрифт
    public static ExtendedFont fontSmall = null;//  Мелкий шрифт
    public static ExtendedFont fontMenu = null;
    public static SpriteAnimation arrows = null; // стрелочки
    public static SpriteAnimation commands = null;//  команды на панели
    public static SpriteAnimation checkbox = null;
    public static SpriteAnimation volume = null;
    public static SpriteAnimation selectFrame = null;//   рамка выбранного пункта меню
    public static SpriteAnimation progressBar = null;
    public static Image rbIcon = null;
    public static Image icqIcon = null;
    public static Image menuBg = null;
    public static Image captionBg = null;
    public static Image appIcon = null;
    public static Image lockedIcon = null; 
    public static Image gmg1=null;
    public static Image gmg2=null;
    public static Image gmg3=null;
    
    
    // страницы, по которым перемещается игрок. Каждая страница содержит набор пунктов для выбора
    private static MenuPage[] pages = new MenuPage[]{
        // 0
        new MenuPage(0, 0, 15, 1, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0),
                    new MenuItem(1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 1
        null, 
        // 2
        new MenuPage(0, 12, 0, 256, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 13, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0),
                    new MenuItem(1, 14, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0)
                }
            ), 
        // 3
        new MenuPage(0, 22, 4, 256, 0, 0,
                new MenuItem[]{
                    new MenuItem(2, 23, 4, 0, 0, 0, 0, 0, 0, 0, 7, 6)
                }
            ), 
        // 4
        new MenuPage(0, 26, 0, 256, 1, 0,
                new MenuItem[]{
                    new MenuItem(3, 31, 0, 0, 0, 0, 0, 1, 0, 0, 8, 8),
                    new MenuItem(5, 36, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0),
                    new MenuItem(6, 37, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0)
                }
            ), 
        // 5 (создается при загрузке)
        null, 
        // 6
        new MenuPage(1, 32, 1, 1, 11, 12, null),
        // 7
        new MenuPage(0, 15, 0, 258, 0, 0,
                new MenuItem[]{
                    new MenuItem(7, 34, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0),
                    new MenuItem(8, 35, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0),
                    new MenuItem(9, 82, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0),
                    new MenuItem(1, 38, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 8
        new MenuPage(0, 38, 0, 1795, 0, 0, null),
        // 9
        new MenuPage(5, 16, 0, 259, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 23, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0),
                    new MenuItem(1, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 10
        new MenuPage(0, 17, 0, 260, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 59, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 60, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 62, 13, 13, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 98, 39, 39, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ),
        // 11
        new MenuPage(3, 59, 0, 2560, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 59, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 12
        new MenuPage(3, 60, 0, 2561, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 13
        new MenuPage(3, 62, 0, 2562, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 14
        new MenuPage(4, 18, 0, 261, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 15
        new MenuPage(1, 50, 0, 262, 27, 0, null),
        // 16
        new MenuPage(0, 52, 0, 0, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 53, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0),
                    new MenuItem(1, 15, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 17, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 21, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 17
        new MenuPage(0, 15, 0, 4097, 0, 0,
                new MenuItem[]{
                    new MenuItem(7, 34, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0),
                    new MenuItem(8, 35, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0)
                }
            ), 
        // 18
        new MenuPage(0, 17, 0, 4098, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 59, 24, 24, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 60, 25, 25, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 62, 26, 26, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 19
        new MenuPage(1, 54, 0, 256, 16, 0, null),
        // 20
        new MenuPage(3, 17, 0, 2563, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 61, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 21
        new MenuPage(5, 16, 0, 259, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 24, 0, 0, 0, 9, 22, 0, 0, 0, 0, 0),
                    new MenuItem(1, -11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 22
        new MenuPage(5, 16, 0, 259, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 25, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 23
        new MenuPage(1, 50, 0, 4100, 27, 0, null),
        // 24
        new MenuPage(3, 59, 0, 4608, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 59, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 25
        new MenuPage(3, 60, 0, 4609, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 26
        new MenuPage(3, 62, 0, 4610, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
        ), 
        // 27
        new MenuPage(0, 21, 0, 0, 0, 21,
				        new MenuItem[]{
					        new MenuItem(1, 11, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0),
					        new MenuItem(1, 10, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0),
					        new MenuItem(1, 15, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 16, 0, 0, 0, 0, 0, 19, 19, 0, 0, 0),
					        new MenuItem(1, 17, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 18, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 20, 0, 0, 0, 0, 0, 21, 21, 0, 0, 0)
        }), 
        // 28
        new MenuPage(0, 21, 0, 0, 0, 21, new MenuItem[]{
					        new MenuItem(1, 11, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0),
					        new MenuItem(1, 10, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0),
					        new MenuItem(1, 15, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 16, 0, 0, 0, 0, 0, 19, 19, 0, 0, 0),
					        new MenuItem(1, 17, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 18, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 19, 35, 35, 0, 0, 0, 0, 0, 0, 0, 0),
					        new MenuItem(1, 20, 0, 0, 0, 0, 0, 21, 21, 0, 0, 0)
        }), 
        // 29
        new MenuPage(6, 19, 0, 0, 22, 23, new MenuItem[]{
				        new MenuItem(1, -17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
				        new MenuItem(1, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 30
        new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[]{
				        new MenuItem(1, -17, 0, 0, 0, 33, 0, 0, 0, 0, 0, 0),
				        new MenuItem(1, -13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 31
        new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[]{
				        new MenuItem(1, -17, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0),
				        new MenuItem(1, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 32
        new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[]{
				        new MenuItem(1, -17, 0, 0, 0, 31, 33, 0, 0, 0, 0, 0),
				        new MenuItem(1, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 33
        new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[]{
				        new MenuItem(1, -17, 0, 0, 0, 32, 30, 0, 0, 0, 0, 0),
				        new MenuItem(1, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 34
        new MenuPage(7, 19, 0, 261, 26, 2, null),  
        // 35
        new MenuPage(1, 84, 0, 262, 26, 0, null),
        // 36
        new MenuPage(3, 19, 0, 2564, 0, 0,
                new MenuItem[]{
                    new MenuItem(1, 86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                    new MenuItem(1, 86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                }
            ), 
        // 37
        new MenuPage(7, 11, 0, 261, 26, 25, null),
        // 38
        new MenuPage(3, 19, 0, 2564, 0, 0, new MenuItem[]{
				        new MenuItem(1, 94, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
				        new MenuItem(1, 94, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }), 
        // 39
        new MenuPage(3, 98, 0, 2563, 0, 0, new MenuItem[]{
				        new MenuItem(1, 98, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
				        new MenuItem(1, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        })
    };
    private static Boolean menuSetupFlag = null;
    private static Boolean exitSetupFlag = null;
    private static String storeUrl1 = null;
    private static String storeUrl2 = null;
    private static String storeUrl3 = null;
    private static String storeUrl4 = null;
    private static Boolean demoFlag = null;

    public MenuScreen(MIDlet midlet) {
        MenuScreen.midlet = midlet;
    }

    public final void loadStep(int step) {
        switch (step) {
	        case 1: 
	            MicroResourceManager.getImage("load_referee.png");
	            break;
	        case 2: 
	        	break;
	        case 3: 
	        	break;
	        case 4: 
		        // Step 4 restores everything that step 6 and earlier sessions may have changed in
		        // the shared static pages. This keeps repeated loads from stacking changes, for
		        // example adding page 10's extra item twice.
		        hardMode = false;
		
		        pages[1] = pages[27];
		        pages[0xe].backPage = 0x105;
		        pages[0x1d].items[1].id = 75;
		        pages[0x1e].items[0].selectPage = 0;
		        pages[0x1e].items[0].okPage = 0;
		        pages[0x1f].items[0].selectPage = 0;
		        pages[0x1f].items[0].okPage = 0;
		        pages[0x20].items[0].selectPage = 0;
		        pages[0x20].items[0].okPage = 0;
		        pages[0x21].items[0].selectPage = 0;
		        pages[0x21].items[0].okPage = 0;
		        storeUrl4 = storeUrl3 = storeUrl2 = storeUrl1 = null;
		
		        // возвращаем исходные пункты страницы 10
		        if (originalItems != null) {
		            // originalItems holds page 10's original four items. Putting them back undoes
		            // the five-item array built in step 6.
		            pages[0x0A].items = originalItems;
		        }
		
		        // In the demo, the last item of page 28 runs command 27 instead of its normal
		        // action.
		        if (isDemo()) {
		            pages[0x1c].items[6].selectCmd = 27;
		            pages[0x1c].items[6].okCmd = 27;
		        } else {
		            pages[0x1c].items[6].selectCmd = 0;
		            pages[0x1c].items[6].backCmd = 0;
		            pages[0x1c].items[6].okCmd = 0;
		        }
		
		        break;
	        case 5:
			        if (options == null) {
			            options = Settings.getInstance();
			        }
		
			        fighterStats = CounterStore.getInstance();
			        progress = GameState.getInstance();
			
			        resetItemCache();
		        break;
	        case 6:
						if (firstRun) {
						    LanguageStrings.getInstance().select(0);
						} else {
						    LanguageStrings.getInstance().select(options.getLanguage());
						}
						
						texts = LanguageStrings.getInstance().getSelected();
						
						// The extra store entries appear only when the application property
						// enables them for the menu and a store link exists for the current
						// language.
						if(isSetupFlag(true)  && null != getStoreUrl()) {
							pages[1]= pages[28];
							
							pages[14].backPage = 0x105;

							// к пунктам страницы 10 добавляется ещё один
							MenuItem[] newItems = new MenuItem[5];

							System.arraycopy(pages[10].items, 0, newItems, 0, pages[10].items.length);
							
							if(isDemo()) {
								newItems[pages[10].items.length] = new MenuItem(1, 19, 38, 38, 0, 0, 0, 0, 0, 0, 0, 0);
							} else {
								newItems[pages[10].items.length] = new MenuItem(1, 19, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0);
							}
							// Only the first saved array is kept, so originalItems always points at
							// the original items and never at an already extended copy.
							if(originalItems == null) {
								originalItems = pages[10].items;
							}
							pages[10].items = newItems;
						}

				break;
	        case 7:
		        // The language list is built once from the localizer's language count. Item ids
		        // 1000 + i are read elsewhere as "language name i".
		        if (pages[5] == null) {
		        	  MenuItem[] newItems =  new MenuItem[LanguageStrings.getInstance().getCount()];
		
				        for (int i = 0; i < LanguageStrings.getInstance().getCount(); i++) {
				            newItems[i] = new MenuItem(1, 1000 + i, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0);
				        }
				
				        pages[5] = new MenuPage(0, 38, 0, 1, 20, 0, newItems);
		        }
		
		  		break;
	        case 8:
						needsRedraw = false;
						pageIndex = 0;
						transMode = 2;
						// Backdating the start by 300 ms makes the first leave animation finish on
						// the first update, so the start page appears without delay.
						stateTime = System.currentTimeMillis() - 300L;
					    if (firstRun) {
						    	SoundManager.setEnabled(false);
			    	    		
					        battleReady = false;
					        gameOver = false;
					
					        // The start page depends on state, checked in this order: first run
					        // (language choice), pause (page 6), finished game (37), an
					        // interrupted battle (16), otherwise the main page 1. The gameOver
					        // branch returns before pendingAction is cleared.
					        nextPage = 5;
					        pages[5].backPage = 0;
					    } else if (paused) {
					    	SoundManager.setEnabled(false);
					        
					        battleReady = false;
				            gameOver = false;
				
				            nextPage = 6;
				            paused = false;
				            // Back from the language list returns to the last item of page 7,
				            // using the 0x100 encoding.
				            pages[5].backPage = 0x700 + pages[7].items.length - 1;
					    } else if (gameOver) {
					    	nextPage = 37;
					    	return;
				    	}
				        else if (battleReady && progress.hasSave) {
				        	battleReady = false;
				
					        nextPage = 16;
					    } else {
					        nextPage = 1;
					    }
	
					pendingAction = 0;
					break;
	        case 9: 
						try {
						    // If the bitmap font cannot be loaded, a system font is used instead,
						    // so the menu can still be drawn.
						    fontBig = new ExtendedFont(MicroResourceManager.getImage("font_big.png"), "/res/font_big.des");
						} catch (Exception e) {
						    // сбой, используем шрифт виртуальной машины
						    fontBig = new ExtendedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), 0x7F7F7F);
						}
						
						fontBig.setSpacing(-1);
					break;
	        case 10: 
							commands = new SpriteAnimation(MicroResourceManager.getImage("commands.png"), 5, 1, null);
							GameController.setSoftKeys(null, null);
				        break;
	        case 11: 
							try {
							    fontMiddle = new ExtendedFont(MicroResourceManager.getImage("font_middle.png"), "/res/font_middle.des");
							} catch (Exception e) {
							    // сбой
							    fontMiddle = new ExtendedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), 0x7F7F7F);
							}
							fontMiddle.setSpacing(-1);
							
							SpriteAnimation dialogue = new SpriteAnimation(MicroResourceManager.getImage("dialogue.png"), 1, 2, null);
							// The message box height leaves room for the soft-key strip at the
							// bottom (commands frame height + 2).
							messageBox = new TextPanel(dialogue, fontMiddle, getHeight() - commands.frameHeight - 2);
							
					        break;
	        case 12: 
							try {
							    fontSmall = new ExtendedFont(MicroResourceManager.getImage("font_small.png"), "/res/font_small.des");
							} catch (Exception e) {
							    // сбой
							    fontSmall = new ExtendedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), 0x7F7F7F);
							}
						fontMenu = fontSmall;
					break;
	        case 13: 
						// The row height is at least 10 px, or the middle font's line height plus
						// 4. In step 14 it is raised further to fit the arrow sprite.
						lineHeight = Math.max(10, fontMiddle.lineHeight + 4);
					break;
	        case 14: 
							arrows = new SpriteAnimation(MicroResourceManager.getImage("arrows.png"), 1, 5, null);

            				lineHeight = Math.max(arrows.frameHeight + 4, lineHeight);
					break;
	        case 15:
				menuBg = MicroResourceManager.getImage("menubg.png");
					break;
	        case 16: 
						icqIcon = MicroResourceManager.getImage("icq_ig.png");
					break;
	        case 17: 
							rbIcon = MicroResourceManager.getImage("rb_ig.png");
							selectFrame = new SpriteAnimation(MicroResourceManager.getImage("sel.png"), 2, 2, null);
					break;
	        case 18:
							captionBg = MicroResourceManager.getImage("caption_ig.png");
							progressBar = new SpriteAnimation(MicroResourceManager.getImage("bluePR.png"), 5, 1, null);
					break;
	        case 19:
						appIcon = MicroResourceManager.getImage("app_ig.png");
						lockedIcon = MicroResourceManager.getImage("locked.png");
					break;
	        case 20: 
						checkbox = new SpriteAnimation(MicroResourceManager.getImage("checkbox.png"), 1, 2, null);
					break;
	        case 21: 
						volume = new SpriteAnimation(MicroResourceManager.getImage("volume.png"), 1, 2, null);
        			break;
	        case 22: 
        			// подготовка текстов: разбиение на строки по ширине экрана, подстановка версии
        			hasMultiLine =false;
        			int n;
					        // n counts the strings up to and including the last non-empty one.
					        // Trailing empty entries are skipped. Rows -13..-16 take the last five
					        // strings counted back from n.
					        for(n = texts.getLineCount(); texts.getLine(n-1).equals(""); --n);
					        
					        rowTexts = new String[rowIds.length][];
					
					        for (int i = 0; i < rowIds.length; ++i) {
					            String s = texts.getLine(rowIds[i]);
					           
					        	int i3 = 0;
					            if ((rowIds[i] == 46) || (rowIds[i] == 95)) {
					
					                // The placeholder "x.x.x" is replaced with the MIDlet-Version
					                // property. This requires the placeholder to be present in
					                // strings 46 and 95, or substring fails.
					                i3 = s.indexOf("x.x.x");
					                s = s.substring(0, i3) + midlet.getAppProperty("MIDlet-Version") + s.substring(i3 + 5);
					            }
					
					            if (rowIds[i] == -13) {
					                // In hard mode the text one position later is taken: n-4
					                // instead of n-5.
					                s = texts.getLine(n - (hardMode ? 4 : 5));
					            }
					
					            if (rowIds[i] == -14) {
					            	// The text from id 76 is added only while the item on page 31
					            	// still leads to a page. Step 4 sets that link to zero.
					            	s = texts.getLine(n - 3) + (pages[31].items[0].selectPage != 0 ? "\n" + texts.getLine(76) : "");
					            }
					
					            if (rowIds[i] == -15) {
					            	  s = texts.getLine(n - 2) + (pages[32].items[0].selectPage != 0 ? "\n" + texts.getLine(76) : "");
					            }
					
					            if (rowIds[i] == -16) {
								            s = texts.getLine(n - 1) + (pages[33].items[0].selectPage != 0 ? "\n" + texts.getLine(76) : "");
								}
								
					            if (rowIds[i] == -18) {
					                s = "";
					
					                // All language names, one per line. Below, the list is split
					                // into exactly one or two rows per language.
					                for (int j = 0; j < LanguageStrings.getInstance().getCount(); ++j) {
					                    s += LanguageStrings.getInstance().getValue(0, j) + "\n";
					                }
					            }
					
					
					            // The label is read on every pass of the loop because rows 86 and
					            // 94 each need it.
					            String label = getLabel();
					
					            if (rowIds[i] == 86) {
					                if (label == null) {
					                    s = texts.getLine(85) + " " + texts.getLine(19) + " " + texts.getLine(86);
					                } else {
					                    s = texts.getLine(85) + " " + label + " " + texts.getLine(86);
					                }
					            }		
					
					            if (rowIds[i] == 94) {
					                i3 = 94;
					                // The demo uses the text with id 100 instead of 94 at the end
					                // of row 94.
					                if(isDemo()) {
					                    i3 = 100;
					                }

					                if (label == null) {
					                    s = texts.getLine(85) + " " + texts.getLine(91) + " " + texts.getLine(i3);
					                } else {
					                    s = texts.getLine(85) + " " + label + " " + texts.getLine(i3);
					                }
					            }		
					
					
					            if (s == null) {
					                s = "";
					            }
					
					            if (rowKinds[i] == 1) {
					                // Small text wraps to 79% of the screen width minus 4. For
					                // example, a width of 240 gives 240 * 79 / 100 - 4 = 185 px.
					                rowTexts[i] = fontSmall.wrap(s, getWidth() * 79 / 100 - 4);
					            }
					
					            if (rowKinds[i] == 2) {
					                // Middle-font rows are uppercased and leave room for one "0"
					                // glyph more than small rows. For example, 240 * 80 / 100 - 4
					                // - width("0").
					                rowTexts[i] = fontMiddle.wrap(s.toUpperCase(), getWidth() * 80 / 100 - 4 - fontMiddle.width("0"));
					            }
					
					            if (rowKinds[i] == 3) {
					                rowTexts[i] = fontBig.wrap(s, getWidth());
					            }		

					            // названия языков, не уместившиеся в строку, переносятся на две строки
					            if (rowIds[i] == -18) {

					                // If any language name wrapped, the row is rebuilt with
					                // exactly two lines per language: j*2 holds the first line and
					                // j*2+1 the second, or "" if the name fits. drawPage indexes
					                // this row by itemIndex*2, so the layout has to stay this way.
					                if (rowTexts[i].length > LanguageStrings.getInstance().getCount()) {
					                    hasMultiLine = true;
					                    rowTexts[i] = new String[LanguageStrings.getInstance().getCount() * 2];
					
					                    for (int j = 0; j < LanguageStrings.getInstance().getCount(); ++j) {
					                        String s2 = LanguageStrings.getInstance().getValue(0, j);
					                        String[] as = fontMiddle.wrap(s2.toUpperCase(), getWidth() * 80 / 100 - 4 - fontMiddle.width("0"));
					                        rowTexts[i][j * 2] = as[0];
					                        rowTexts[i][j * 2 + 1] = as.length > 1 ? as[1] : "";
					                    }
					                }
					            }
					        }		
					
					break;
	        case 23:
			        	SoundManager.init(ResourceConfig.menuMusicFiles, ResourceConfig.menuMusicTypes);
					    SoundManager.setVolume(options.volume);
					    SoundManager.setEnabled(options.isSoundEnabled()); 
					    GameController.setVibrationEnabled(options.isVibrationEnabled());
					    // The first timed sound signal comes 4 s after loading.
					    hintTime = System.currentTimeMillis() + 4000L;

					break;
	         default:
					break;
        }
    }

    public final int getStepCount() {
        return 23;
    }

    public final void unload() {
        // Changing the language sets this flag (pendingAction 20) so that one unload is skipped
        // and the menu resources stay loaded.
        if (skipNextUnload) {
            skipNextUnload = false;
            return;
        }

        // сохранить выбранную громкость
        options.volume = (byte) SoundManager.getVolume();
        SoundManager.release();

        // освободить ресурсы меню
        arrows = null;
        MicroResourceManager.evict("arrows.png");
        commands = null;
        MicroResourceManager.evict("commands.png");
        menuBg = null;
        MicroResourceManager.evict("menubg.png");
        icqIcon = null;
        MicroResourceManager.evict("icq_ig.png");
        rbIcon = null;
        MicroResourceManager.evict("rb_ig.png");
        captionBg = null;
        MicroResourceManager.evict("caption_ig.png");
        appIcon = null;
        MicroResourceManager.evict("app_ig.png");
        checkbox = null;
        MicroResourceManager.evict("checkbox.png");
        volume = null;
        MicroResourceManager.evict("volume.png");
        selectFrame = null;
        MicroResourceManager.evict("sel.png");
        progressBar = null;
        MicroResourceManager.evict("bluePR.png");
        lockedIcon = null;
        MicroResourceManager.evict("locked.png");
        gmg1 = null; 
        MicroResourceManager.evict("gmg1.png");
        gmg2 = null; 
        MicroResourceManager.evict("gmg2.png");
        gmg3 = null; 
        MicroResourceManager.evict("gmg3.png");
        fontSmall = null;
        MicroResourceManager.evict("font_small.png");
        fontMiddle = null;
        MicroResourceManager.evict("font_middle.png");
        fontBig = null;
        MicroResourceManager.evict("font_big.png");
        rowTexts = null;
        resetItemCache();
    }

    public final void update() {
        // A command received from the key handler is run first. That way its pendingAction is
        // handled in the same update.
        if (pendingCommand != 0) {
            runCommand(pendingCommand);
            pendingCommand = 0;
        }

        switch (pendingAction) {
        	case 0: 
        	break;

	        case 1:
	        		pendingAction = 0;
	        		SoundManager.stop();
	        		GameController.showScreen(3);
	        		return;

	        case 2:
	        		pendingAction = 0;
	        		SoundManager.stop();
	        		GameController.quit();
	        		return;

	        case 3:
					pendingAction = 0;
					// menuMode 11 means "mode 1 already confirmed", so it is not reset. Only an
					// unconfirmed selection gets the plain 1.
					if(menuMode != 11 )
					{
					     menuMode = 1;
					}

					// With an unconfirmed choice during a battle with results, confirmation page 2
					// is shown first. After confirmation (menuMode >= 10) the check is skipped.
					if(menuMode < 10 && progress.hasSave  && (progress.seatKinds[0] == 1 || progress.seatKinds[1] == 1))
					{
						gotoPage(2);
					    return;
				    }
				    if(progress.hasSave)
					{
				    	menuMode = 1;
						gotoPage(19);
					    return;
					}

					menuMode = 1;
					options.aiLevel = 0;
					options.side = 0;
					pages[4].backPage = 3;
					gotoPage(3);
				  	 return;

	        case 4: 

	        			pendingAction = 0;
					    if(menuMode != 12 )
						{
						     menuMode = 2;
						}

					// Mode 2 asks for confirmation in the opposite case: when both results are
					// still zero.
					if(menuMode < 10 && progress.hasSave  && (progress.seatKinds[0] == 0 && progress.seatKinds[1] == 0))
					{
					  gotoPage(2);
					  return;
				    }
					if(progress.hasSave)
					{
					   		menuMode = 2;
					   		gotoPage(19);
					   		return;
				  	}

					menuMode = 2;
					
					options.aiLevel = -1;
					options.side = 0;
					pages[4].backPage = 0x101;
					
					gotoPage(4);
			        return;
				
	        case 5: 
		        	    pendingAction = 0;
				        // Confirmation adds 10 but keeps parity. 11 is odd and goes back to action
				        // 3; 12 is even and goes to action 4. There the check "< 10" no longer
				        // sends the user to page 2.
				        menuMode += 10;
				        if(menuMode % 2 == 0 )
				        {
				            setPendingAction(4,0);
				        }
				        else
				        {
				        	setPendingAction(3,0);
						}
				        
		        	return;

	        case 6:
		
					    pendingAction = 0;
					    // Cycles the modes forward, 0→1→2→0. Action 7 cycles them backward.
					    if (options.aiLevel == 0) options.aiLevel = 1;
					    else  if (options.aiLevel == 1) options.aiLevel = 2;
					    else  if (options.aiLevel == 2) options.aiLevel = 0; 	
					    return;

	        case 7:
			    		pendingAction = 0;

						if (options.aiLevel == 0) options.aiLevel = 2;
						else  if (options.aiLevel == 1) options.aiLevel = 0;
						else  if (options.aiLevel == 2) options.aiLevel = 1; 	
			        
					return;
					
	        case 8: 
		        pendingAction = 0;
		        if(options.side == 0 ){
		            options.side = 1;
		        } else if( options.side == 1){
		            options.side = 0;
		        } 

			return;
						
	        case 9: 
				pendingAction = 0;
				options.setLockEnabled(!options.isLockEnabled());

			return;

	        case 10: 
		        pendingAction = 0;
		        options.setTimerEnabled(!options.isTimerEnabled());
			return;
					
	        case 11:
					    pendingAction = 0;
					    options.setSoundEnabled(true);  
					    SoundManager.setEnabled(options.isSoundEnabled()); 
					    gotoPage(1);
					return;

	        case 12:
				    pendingAction = 0;
				    options.setSoundEnabled(false);  
				    SoundManager.setEnabled(options.isSoundEnabled()); 
				    gotoPage(1);
				return;
					
	        case 13: 
		
					    pendingAction = 0;
					    options.setSoundEnabled(!options.isSoundEnabled());
					
					    if(         options.isSoundEnabled() && 
							        options.volume != SoundManager.getVolume()
					    ){
					        SoundManager.setVolume(options.volume);
					    }
					
					    SoundManager.setEnabled(options.isSoundEnabled());
					    
					    hintTime = System.currentTimeMillis();
					    if(options.isSoundEnabled()) {
					        // признак: при следующем срабатывании проиграть сигнал
					        hintTime = 1000L; 
					    }
					return;
					
	        case  14: 
						pendingAction = 0;

						// Volume rises in steps of 20 and wraps from 100 to 0. For example, 80 →
						// 100 → 0. Zero volume turns sound off and any other value turns it on.
						if (options.volume >= 100) {
						    options.volume = 0;
						} else {
						    options.volume = (byte) Math.min(options.volume + 20, 100);
						}
						
						if (options.volume != SoundManager.getVolume()) {
						    SoundManager.setVolume(options.volume);
						    // If the volume changed, the next timed check is due at once. Below,
						    // this can be replaced by the 1000 marker.
						    hintTime = System.currentTimeMillis();
						}
						
						if (options.volume <= 0 && options.isSoundEnabled()) {
						    options.setSoundEnabled(false);
						}
						
	
						if (options.volume > 0 && !options.isSoundEnabled()) {
						    options.setSoundEnabled(true);	
						}
						
				
						SoundManager.setEnabled(options.isSoundEnabled());
						
						if (options.isSoundEnabled()) {
						    hintTime = 1000L;
						}
					return;
	
	        case 15:  
				pendingAction = 0;
				
				options.setVibrationEnabled(!options.isVibrationEnabled()); 
				GameController.setVibrationEnabled(options.isVibrationEnabled());
				GameController.vibrate(200);
	        return;
	        	
	        case 16: 
        		pendingAction = 0;
        		
				// An interrupted battle with a result of 1 is recorded as result 2 for the current
				// fighter before the battle is cleared.
				if (progress.seatKinds[0] == 1 || progress.seatKinds[1] == 1) {
	                fighterStats.increment(progress.aiLevel, 2);
	            }
				
	            // поединок прерван
	            progress.hasSave = false;

	            // After the battle is cleared, the action for the current mode is repeated. Parity
	            // chooses 3 or 4.
	            if (menuMode % 2 == 0 ){
		            setPendingAction(4,0);
		        } else  {
		        	setPendingAction(3,0);
				}
        		
	        return;
	        	
	        case 17:
        		pendingAction = 0;
        		options.volume = (byte) Math.min(options.volume +  20 , 100 );
        	
        		if (options.volume != SoundManager.getVolume()) {
                    SoundManager.setVolume(options.volume);
                    hintTime = System.currentTimeMillis() ;
                }

                if (options.volume <= 0 && options.isSoundEnabled()) {
                    options.setSoundEnabled(false);
                }
                if (options.volume > 0 && !options.isSoundEnabled()) {
                    options.setSoundEnabled(true);
                }
                SoundManager.setEnabled(options.isSoundEnabled());

                if (options.isSoundEnabled()) {
                    hintTime = 1000L;
                }
        		
        	return;
	        	
	        case 18:
        		pendingAction=0;
        		options.volume = (byte) Math.max(options.volume -  20 , 0);
            	
                if (options.volume != SoundManager.getVolume()) {
                    SoundManager.setVolume(options.volume);
                    hintTime = System.currentTimeMillis();
                }

                if (options.volume <= 0 && options.isSoundEnabled()) {
                    options.setSoundEnabled(false);
                }
                if (options.volume > 0 && !options.isSoundEnabled()) {
                    options.setSoundEnabled(true);
                }
                SoundManager.setEnabled(options.isSoundEnabled());

                if (options.isSoundEnabled()) {
                    hintTime = 1000L;
                }
        	return;
	        case 19:
	        		// таблицы статистики бойцов
		        pendingAction = 0;
		        int row,level;
		        // Fills rows -10, -11 and -12 with statistics tables for AI levels 0, 1 and 2. Each
		        // row has 23 lines: three groups (all games, with the lock rule, with the timer) of a
		        // heading and three label/value pairs, separated by empty lines.
		        for (int rowId = -10; rowId >= -12; rowId--) {
		            row = 0;
		
		            // This looks up the rowIds index for the row. It relies on -10, -11 and -12
		            // being present in rowIds.
		            for (; row < rowIds.length && rowIds[row] != rowId; row++);
		
		
					level = 0;
		            if (rowId == -11) {
		                level = 1;
		            }
		
		            if (rowId == -12) {
		                level = 2;
		            }
		
		            rowTexts[row] = new String[23];
		            rowTexts[row][0] = (new StringBuffer()).append(texts.getLine(55)).toString();
		            rowTexts[row][1] = (new StringBuffer()).append(texts.getLine(56)).toString();
		            rowTexts[row][2] = (new StringBuffer()).append(fighterStats.getCounters(level).total[0]).toString();
		            rowTexts[row][3] = (new StringBuffer()).append(texts.getLine(57)).toString();
		            rowTexts[row][4] = (new StringBuffer()).append(fighterStats.getCounters(level).total[1]).toString();
		            rowTexts[row][5] = (new StringBuffer()).append(texts.getLine(58)).toString();
		            rowTexts[row][6] = (new StringBuffer()).append(fighterStats.getCounters(level).total[2]).toString();
		            rowTexts[row][7] = "";
		            rowTexts[row][8] = (new StringBuffer()).append(texts.getLine(36)).toString();
		            rowTexts[row][9] = (new StringBuffer()).append(texts.getLine(56)).toString();
		            rowTexts[row][10] = (new StringBuffer()).append(fighterStats.getCounters(level).locked[0]).toString();
		            rowTexts[row][11] =  (new StringBuffer()).append(texts.getLine(57)).toString();
		            rowTexts[row][12] =(new StringBuffer()).append(fighterStats.getCounters(level).locked[1]).toString();
		            rowTexts[row][13] =  (new StringBuffer()).append(texts.getLine(58)).toString();
		            rowTexts[row][14] = (new StringBuffer()).append(fighterStats.getCounters(level).locked[2]).toString();
		            rowTexts[row][15] = "";
		            rowTexts[row][0x10] =  (new StringBuffer()).append(texts.getLine(37)).toString();
		            rowTexts[row][0x11] =  (new StringBuffer()).append(texts.getLine(56)).toString();
		            rowTexts[row][0x12] =  (new StringBuffer()).append(fighterStats.getCounters(level).timed[0]).toString();
		            rowTexts[row][0x13] =  (new StringBuffer()).append(texts.getLine(57)).toString();
		            rowTexts[row][0x14] =  (new StringBuffer()).append(fighterStats.getCounters(level).timed[1]).toString();
		            rowTexts[row][0x15] =  (new StringBuffer()).append(texts.getLine(58)).toString();
		            rowTexts[row][0x16] =  (new StringBuffer()).append(fighterStats.getCounters(level).timed[2]).toString();
		        }
		
		        gotoPage(9);
		        return;
	        case 20: 
	        		pendingAction = 0;
					SoundManager.stop();
					
					// The selected language is the item index, because the language list items
					// follow the localizer order.
					options.setLanguage((byte) itemIndex);
					
					// Set before showScreen, which unloads this screen at once.
					skipNextUnload = true;
					
					if (firstRun) {
					    GameController.showScreen(1);
					} else {
					    GameController.showScreen(2);
					}
					
					firstRun = false;
	        	return;
	        case 21:
        		pendingAction = 0;
		        // The dialog's back link returns to page 1 with the same item selected.
		        pages[0xf].backPage = 0x100 + itemIndex;
		        gotoPage(0xf);
			
					return;
			        case 22:
					    pendingAction = 0;
					    
					    // The opened link depends on the page the dialog was opened from (30..33).
					    // A platform request failure is ignored, and the page is then shown again
					    // through action 23.
					    if(returnPage == 30) {
						    try {
					            midlet.platformRequest(storeUrl1);
							} catch (Throwable e ) { }
					    } else if(returnPage == 31) {
						    try {
					            midlet.platformRequest(storeUrl2);
							} catch (Throwable e ) { }
					    } else if(returnPage == 32) {
						    try {
					            midlet.platformRequest(storeUrl3);
							} catch (Throwable e ) { }
					    } else if(returnPage == 33) {
						    try {
					            midlet.platformRequest(storeUrl4);
							} catch (Throwable e ) { }
					    }
						setPendingAction(23, 0);
						return;
			    case 23:
        			pendingAction = 0;
        			gotoPage(returnPage);
			        return;
					case 24:
						pendingAction = 0;
						options.setTutorialEnabled(!options.isTutorialEnabled());
			
					return;
					case 26:
					    try {
							midlet.platformRequest(getStoreUrl());
			        	} catch (Throwable e ) { }
					    // After the store link is opened, the application quits through action 2.
					    pendingAction = 2;
			        return;
					case 27:
					    // In the demo, this item shows page 37. When it is called from the main
					    // page, the game is marked as over.
					    if(isDemo() ) {
					        if(pageIndex == 1) {
					            gameOver = true;
					        }
					        pendingAction = 0; 
					        gotoPage(37);
					        return;
					    }
					    // в полной версии выполняется то же, что и для 25
					case 25:
						pendingAction = 0;

				        if(gameOver) {
				        	gameOver = false; 
				        	gotoPage(0x106);
				        	return;
				        }
				        SoundManager.stop();
				        gotoPage(34);
					return;
					default:
						break;
        }

        // Kind 4 pages scroll by one pixel per update. drawPage moves to backPage once all the
        // text has scrolled past.
        if (pages[pageIndex].kind == 4) {
            scrollPos++;
        }
        // Pages of kind 3 have no selection, so the item is always 0.
        if (pages[pageIndex].kind == 3) {
            itemIndex = 0;
        }

        switch (transMode) {
            case 1:
                // Progress runs 0..100 over 300 ms and is capped at 100. For example, 150 ms after
                // stateTime it is 150 * 100 / 300 = 50. Pages other than kind 0 end the animation
                // at once.
                transProgress = (int) Math.min((System.currentTimeMillis() - stateTime) * 100L / 300L, 100L);
                if (transProgress < 100 && pages[pageIndex].kind == 0) {
                    break;
                }
                transMode = 0;
                transProgress = 0;
                break;
            case 2:
                transProgress = (int) Math.min((System.currentTimeMillis() - stateTime) * 100L / 300L, 100L);
                if (transProgress < 100 && pages[pageIndex].kind == 0) {
                    break;
                }
                // The second gotoPage call happens while transMode is still 2, so it performs the
                // actual switch. The enter animation (mode 1) then starts from zero.
                gotoPage(nextPage);
                transMode = 1;
                stateTime = System.currentTimeMillis();
                transProgress = 0;
                break;
            case 3:
            case 4:
                transProgress = (int) Math.min((System.currentTimeMillis() - stateTime) * 100L / 300L, 100L);
                // The selection moves only when the slide animation ends. Until then drawMenu
                // animates between the old and new item.
                if (transProgress >= 100) {
                    if (transMode == 3) {
                        itemIndex = nextItem();
                    }
                    if (transMode == 4) {
                        itemIndex = prevItem();
                    }
                    transMode = 0;
                }
                break;
            default:
                break;
        }

        // подписи программных клавиш
        String left = null;
        String right = null;
        // Right soft key: "B" (back) on normal pages, "C" on dialogs and on pages 1 and 29.
        // paintSoftKeys maps these letters to frames of the commands sprite.
        if (pages[pageIndex].backCmd != 0 || pages[pageIndex].backPage != 0) {
            if (pages[pageIndex].kind != 1 && pages[pageIndex] != pages[1] && pages[pageIndex] != pages[29]) {
                right = "B";
            } else {
                right = "C";
            }
        }
        // Left soft key "O" appears when the page or the selected item has an OK action.
        if (pages[pageIndex].okCmd != 0 || pages[pageIndex].okPage != 0
                || pages[pageIndex].items != null && (pages[pageIndex].items[itemIndex].okCmd != 0
                || pages[pageIndex].items[itemIndex].okPage != 0)) {
            left = "O";
        }
        GameController.setSoftKeys(left, right);

        // звуковые сигналы по таймеру
        if (System.currentTimeMillis() >= hintTime) {
            // On these pages and in dialogs the periodic signal is only postponed and never
            // played. Page 17 does play the pending volume marker, rechecking every 1001 ms.
            if (pageIndex == 16 || pageIndex == 18 || pageIndex == 24 || pageIndex == 26 || pageIndex == 25
                    || pageIndex == 17 || pages[pageIndex].kind == 1) {
                if (pageIndex == 17) {
                    if (hintTime == 1000L) {
                        SoundManager.play(1, 1);
                    }
                    hintTime = System.currentTimeMillis() + 1000L + 1L;
                    return;
                }
                hintTime = System.currentTimeMillis() + 4000L;
                return;
            }
            if (hintTime == 1000L) {
                SoundManager.play(1, 1);
                hintTime = System.currentTimeMillis() + 4000L;
                return;
            }
            // Outside the pages above, the marker plays the signal once. After that a reminder
            // sound plays once a minute, but not while paused.
            if (!paused) {
                SoundManager.play(0, 1);
                hintTime = System.currentTimeMillis() + 60000L;
            }
        }
    }

    public final void pause(long time) {
    	SoundManager.stop();
        if(!paused ) {
        	// Nothing is saved while paused is still set (the first run's language list).
        	SaveManager.getInstance().save();
        }
       
        needsRedraw = true;
    }

    public final void resume() {
        needsRedraw = true;
    }

    public final void paint(Graphics g) {
        drawPageBackground(g);
    }

    public final void keyPressed(int command) {
        pendingCommand = command;
    }

    private void runCommand(int command) {
        MenuItem item = null;
        MenuPage page = null;

        try {
            // An out-of-range page index falls back to the main page instead of throwing.
            page = pages[pageIndex];
        } catch (Throwable e) {
            pageIndex = 0;
            page = pages[pageIndex];
        }

        if (page == null) {
            return;
        }

        try {
            // item stays null on pages without items or with an out-of-range index. Each command
            // below checks for this.
            item = page.items[itemIndex];
        } catch (Throwable e) { }

        switch (command) {
        	case 1:
        	// Both codes of each pair are handled the same way.
        	case 16384:
				// On text pages (kinds 3, 5 and 6) up/down scrolls the text instead of moving the
				// selection.
				if (page.kind == 3 || page.kind == 5 || page.kind == 6) {
				    --scrollPos;
				    break;
				}
				
				if (item == null) {
				    break;
				}
				
				switch (transMode) {
				    case 0:
				        if (prevItem() != itemIndex) {
				            transMode = 4;
				            stateTime = System.currentTimeMillis();
				        }
	    			    break;
	    			    
	    			// Pressing the opposite direction during the slide cancels it. The same
	    			// direction jumps ahead at once.
	    			case 3: 
	    				transMode = 0;
				        break;
				
				    case 4:
				        if (prevItem() != itemIndex) {
				            itemIndex = prevItem();
				        }
				
				        break;
				}
			
			break;
        	
        	case 2:
        	case 1048576:
			    if (page.kind == 3 || page.kind == 5 || page.kind == 6) {
			        ++scrollPos;
			        break;
			    }
			
			    if (item == null) {
			        break;
			    }

		        switch (transMode) {
				    case 0:
				        if (nextItem() != itemIndex) {
				            transMode = 3;
				            stateTime = System.currentTimeMillis();
				        }		
				        break;
				    case 3:
				        if (nextItem() != itemIndex) {
				            itemIndex = nextItem();
				        }
				
				        break;
				    case 4:
				        transMode = 0;
				
				        break;
			    }

			break;
			
        	case 4:
        	case 65536:
			   if (item != null) {
			        // Left/right do nothing while an animation is running.
			        if (transMode != 0) {
			            break;
			        }
			
			        if (item.leftCmd != 0) {
			            setPendingAction(item.leftCmd, item.leftPage);
			        } else if (item.leftPage != 0) {
			            gotoPage(item.leftPage);
			        }
			
			        break;
			    }
			break;
		        case 8:
		        case 262144:
				    if (item != null) {
				        if (transMode != 0) {
				            break;
				        }
				
				        if (item.rightCmd != 0) {
				            setPendingAction(item.rightCmd, item.rightPage);
				        } else if (item.rightPage != 0) {
				            gotoPage(item.rightPage);
				        }
				
				        break;
				    }
		        break;
				case 16:
				case 131072:
					if (item == null) {
					    break;
					}
					
					// если идет анимация перехода, завершить её сразу
					switch (transMode) {
					    case 3:
					        itemIndex = nextItem();
					        transMode = 0;
					        break;
					
					    case 4:
					        itemIndex = prevItem();
					        transMode = 0;
					        break;
					}
					
					// The item is read again because finishing the slide above may have changed
					// itemIndex.
					try {
					    item = page.items[itemIndex];
					} catch (Throwable t) {
					    item = null;
					}
					
					if (item != null) {
					    if (transMode != 0) {
					        break;
					    }
					
					    if (item.selectCmd != 0) {
					        setPendingAction(item.selectCmd, item.selectPage);
					    } else if (item.selectPage != 0) {
					        gotoPage(item.selectPage);
					    }
					}
				break;
				case 1024:
					    if (transMode != 0) {
					        break;
					    }
					
					    // An action on the item takes priority over the page's action. Back at
					    // 2048 uses the same order.
					    if (item != null) {
					        if (item.okCmd != 0) {
					            setPendingAction(item.okCmd, item.okPage);
					            break;
					        } else if (item.okPage != 0) {
					            gotoPage(item.okPage);
					            break;
					        }
					    }
	
					    if (page.okCmd != 0) {
					        setPendingAction(page.okCmd, page.okPage); 
					    } else if (page.okPage != 0) {
					        gotoPage(page.okPage);
					    }
				break;
				case 2048:
						if (transMode != 0) {
						    break;
						}
						
						if (item!= null
						) { 
						    if (item.backCmd != 0) {
						        setPendingAction(item.backCmd, item.backPage); 
						        break;
						    } else if (item.backPage != 0) {
						        gotoPage(item.backPage);
						        break;
						    } 
						}
		
					    if (page.backCmd != 0) {
					        setPendingAction(page.backCmd, page.backPage); 
					    } else if (page.backPage != 0) {
					        gotoPage(page.backPage);
					    }
				break;

        }
    }

    // номер страницы >= 0x100 задает страницу (старший байт) и пункт (младший байт)
    private void gotoPage(int page) {
        if (page == 34 || page == 37) {
            pageStart = System.currentTimeMillis();
        }
        
    	MenuPage p = null;
    	
        if(page >= 0x100) {
        	p = pages[page >> 8];

        } else {
    			p  = pages[page];
        }
        

        // сначала проигрывается анимация ухода со страницы
        if (p.kind != 1 && pages[pageIndex].kind != 1 && transMode != 2) { 
            transMode = 2;
            nextPage = page;
            stateTime = System.currentTimeMillis();
            transProgress = 0;

            return;
        }

        // Dialogs and page 29 are drawn over the page they were opened from. The origin page and
        // its scroll are kept so drawPageBackground can paint them underneath and so the scroll
        // can be restored on return.
        if (p.kind == 1 || p == pages[29]) {
            returnPage = pageIndex;
            savedScroll = scrollPos;
        } else {
            returnPage = 0;
        }

        // Leaving a dialog restores the saved scroll. Any other switch sets scrollPos to -10000,
        // which drawPage treats as "start from the top". For kind 4 pages it means "start the text
        // below the view".
        if (pages[pageIndex].kind == 1) {
            scrollPos = savedScroll;
        } else {
            scrollPos = -10000;
        }

        pageIndex = (page >= 0x100) ? page >> 8 : page;
        // The low byte is the item. For example, 0x1C3 gives page 1 and item 0xC3 - 0x100 = 0xC3 &
        // 0xFF.
        itemIndex = (page >= 0x100) ? page - (page >> 8 << 8) : 0;
    }

    private static void setPendingAction(int action, int page) {
        pendingAction = action;

        // Zero and negative pages are both stored as 0, meaning "no target page".
        if (page > 0) {
            nextPage = page;
        } else {
            nextPage = 0;
        }
    }

    private static int nextItem() {
        int i;
        // The index stays within the item list: no wrapping at either end. nextItem/prevItem
        // return the current index at the edges, which the callers use as "nothing to move to".
        if ((i = itemIndex + 1) > pages[pageIndex].items.length - 1) {
            i = pages[pageIndex].items.length - 1;
        }
        return i;
        
    }

    private static int prevItem() {
        int i;
        if ((i = itemIndex - 1) < 0) {
            i = 0;
        }
        
        return i;
        
    }

    private void drawPageBackground(Graphics g) {
        // Nothing is drawn before the resources are loaded (commands), or on page 0.
        if (commands == null || pageIndex == 0) {
            return;
        }

        if (pageIndex == 6 ) {
        	LoadingScreen.drawProgress(g, 100, 100);
        }

        g.setColor(0x8FBE01);
        g.fillRect(0, getHeight() - commands.frameHeight - 2, getWidth(), commands.frameHeight + 2);

        // фоновая страница под диалогом
        if (returnPage != 0 && needsRedraw) {
            int savePageIndex = pageIndex;
            int saveScrollPos = scrollPos;
            pageIndex = returnPage;
            scrollPos = savedScroll;
            drawMenuFrame(g, 0, 0, getWidth(), getHeight() - commands.frameHeight - 2);
            pageIndex = savePageIndex;
            scrollPos = saveScrollPos;
            needsRedraw = false;
        }

        drawMenuFrame(g, 0, 0, getWidth(), getHeight() - commands.frameHeight - 2);
    }

    private void drawMenuFrame(Graphics g, final int x, final int y, final int width, final int height) {
        Bounds bounds = new Bounds(x, y, width, height);

        // Kind 7 pages are full-screen splash lists. All other pages draw text first and then the
        // item menu in the remaining area.
        if (pages[pageIndex].kind != 7) {
            drawPage(g, bounds);
        } else {
            drawList(g, bounds);
        }

        drawMenu(g, bounds);
    }

    private void drawList(Graphics g, Bounds bounds) {
        StringTable lTexts = LanguageStrings.getInstance().getSelected();
    	int top;

        if (pageIndex == 37) {
        	g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            drawPage(g, bounds);
            
            top = fontSmall.lineHeight;          
            String[] lines = fontSmall.wrap(lTexts.getLine(87), getWidth());
            fontSmall.drawLines(g, lines, getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER); 
            top += (lines.length + 1) * fontSmall.lineHeight;
            
            
           lines = fontSmall.wrap(lTexts.getLine(88), getWidth());
            fontSmall.drawLines(g, lines, getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER); 
            top += (lines.length + 1) * fontSmall.lineHeight;
            if(isSetupFlag(false)  && null != getStoreUrl()) { 
            	fontSmall.drawWrapped(g, lTexts.getLine(89), getWidth(), getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER); 
            } else {
             fontSmall.drawWrapped(g, lTexts.getLine(93), getWidth(), getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER); 
            }
            // After 5 s page 37 continues with action 25 by itself, unless the game is over.
            if(!gameOver && pageStart + 5000L < System.currentTimeMillis()) { 
            	pendingAction = 25;
            }
        } else { 
        	g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());            
            g.drawImage(MicroResourceManager.getImage("handsonlogo.png"), getWidth() / 2, getHeight() / 2 - 5, Graphics.HCENTER | Graphics.VCENTER);
                   
            Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            ExtendedFont smallFont = new  ExtendedFont(systemFont, 0x000000);	         
			smallFont.drawString(g,lTexts.getLine(96),getWidth() / 2, smallFont.lineHeight - 12, Graphics.TOP | Graphics.HCENTER);
			smallFont.drawString(g, lTexts.getLine(97), getWidth() / 2, getHeight() - getHeight() / 6 - 7, Graphics.TOP | Graphics.HCENTER);			

			// The splash page quits the application (action 2) after 5 s, or after 2 s in the
			// demo.
			int splashScreenTimeout = 5000;
			if(isDemo())
				splashScreenTimeout = 2000;
            if(pageStart + splashScreenTimeout < System.currentTimeMillis()){
            	pendingAction = 2;
            }
        }
    }

    private void drawPage(Graphics g, Bounds bounds) {
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        
        int 	i;
        String titleText = null;
        String[] aRows = null;
        int scroll = scrollPos;
        MenuPage page = pages[pageIndex];
        switch (page.kind) {
        case 0:
        case 3:
        case 5:
        case 6:
      	  g.setColor(0x8FBE01);
          g.fillRect(x, y, width, height);

          g.drawImage(menuBg, x + width / 2, y + height - menuBg.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
          
      if(page.kind == 0) {
	        g.drawImage(icqIcon, x, y, Graphics.TOP | Graphics.LEFT);
	        g.drawImage(rbIcon, x + width - rbIcon.getWidth(), y, Graphics.TOP | Graphics.LEFT);
	        y += icqIcon.getHeight();
      }
      if(page.kind != 6){
      	g.drawImage(appIcon, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
      	 y +=	appIcon.getHeight();              
      }
      y += 2;

      if (page != pages[1])
       {
                // заголовок страницы
                if (page.titleId == 38) {
                    for (i = 0; i < rowIds.length; i++) {
                        if (rowIds[i] == -18) {
                        	// In the language list, the title is the selected language's name.
                        	titleText = rowTexts[i][itemIndex];
                        }
                    }
                }

                if (page.titleId >= 1000) {
                	titleText = LanguageStrings.getInstance().getStrings()[page.titleId];
                }

                String label;
                if (page.titleId == 19 && (label = getLabel()) != null) {
                	titleText = label;
                }

                if (titleText == null) {
                	titleText = texts.getLine(page.titleId);
                }

                if (titleText == null) {
                	titleText = "MENU " + String.valueOf(pageIndex);
                }

                // Page 2 shows the whole multi-line text of its title row instead of a single
                // caption.
                if (page == pages[2]) {
                    for (i = 0; i < rowIds.length; i++) {
                        if (rowIds[i] == page.titleId) {
                        	aRows = rowTexts[i];
                        }
                    }

                    if (aRows == null) {
                    	aRows = new String[] { texts.getLine(page.titleId) };
                    }
                    if (aRows == null) {
                    	aRows = new String[] { "ERROR" };
                    }

                    for (i = 0; i < aRows.length; i++) {
                        fontMiddle.drawString(g, aRows[i], x + width / 2, y
                                + (captionBg.getHeight() - fontMiddle.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        y += 2;
                        y += fontMiddle.lineHeight;
                    }
                } else if (page.titleId == 38 && hasMultiLine) {
                    for (i = 0; i < rowIds.length; i++) {
                        if (rowIds[i] == -18) {
                        	aRows = rowTexts[i];
                        }
                    }


                    if (aRows == null) {
                    	aRows = new String[] { "ERROR", "ERROR" };
                    }
					int bottomTmp;
                    // An empty second line means the name fits on one line. The caption is then
                    // centred in the space of two.
                    if (aRows[itemIndex * 2 + 1].equals("")) {
                        int captionY = y + captionBg.getHeight() / 2;
                        g.drawImage(captionBg, x + width / 2, captionY, Graphics.HCENTER | Graphics.TOP);
                        fontBig.drawString(g, aRows[itemIndex * 2], x + width / 2, captionY
                                + (captionBg.getHeight() - fontBig.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        bottomTmp = captionY - captionBg.getHeight() / 2 + captionBg.getHeight();
                    } else {
                        g.drawImage(captionBg, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                        fontBig.drawString(g, aRows[itemIndex * 2], x + width / 2, y
                                + (captionBg.getHeight() - fontBig.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        bottomTmp = y + captionBg.getHeight();
                        g.drawImage(captionBg, x + width / 2, bottomTmp, Graphics.TOP | Graphics.HCENTER);
                        fontBig.drawString(g, aRows[itemIndex * 2 + 1], x + width / 2, bottomTmp
                                + (captionBg.getHeight() - fontBig.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                    }

                    y = bottomTmp + captionBg.getHeight();
                } else {
                    g.drawImage(captionBg, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    fontBig.drawString(g, titleText, x + width / 2, y
                            + (captionBg.getHeight() - fontBig.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);

                    if(page != pages[30] && page != pages[29] ) {
                        y += 2;
                    }
                    y += captionBg.getHeight();
                }
            }
		
			// Ids 31 and 30 are the two styles of the item rewritten by measureItem (kind 3). In
			// style 31 the second fighter is highlighted. The highlight is removed during page
			// transitions.
			if (page.items != null && page.items[0].id == 31) {
			    if (LoadingScreen.loaderSprite == null) {
			        LoadingScreen.loaderSprite = new SpriteAnimation(MicroResourceManager.getImage("load_fighters.png"), 2, 2, null);
			    }
			    
			    LoadingScreen.loaderSprite.setFrame(0);
			    LoadingScreen.loaderSprite.setRow(0);
			    LoadingScreen.loaderSprite.draw(g, x + width / 3, y, Graphics.TOP | Graphics.HCENTER);
			    
			    LoadingScreen.loaderSprite.setFrame(1);
			    LoadingScreen.loaderSprite.setRow(1);
			    if (transMode == 1 || transMode == 2) {
			        LoadingScreen.loaderSprite.setRow(0);
			    }
			    
			    LoadingScreen.loaderSprite.draw(g, x + 2 * width / 3, y, Graphics.TOP | Graphics.HCENTER);
			    y += LoadingScreen.loaderSprite.frameHeight;
			}
		
			if (page.items != null && page.items[0].id == 30) {
			    if (LoadingScreen.loaderSprite == null) {
			        LoadingScreen.loaderSprite = new SpriteAnimation(MicroResourceManager.getImage("load_fighters.png"), 2, 2, null);
			    }
			    
			    LoadingScreen.loaderSprite.setFrame(0);
			    LoadingScreen.loaderSprite.setRow(1);
			    if (transMode == 1 || transMode == 2) {
			        LoadingScreen.loaderSprite.setRow(0);
			    }
			    
			    LoadingScreen.loaderSprite.draw(g, x + width / 3, y, Graphics.TOP | Graphics.HCENTER);
			    LoadingScreen.loaderSprite.setFrame(1);
			    LoadingScreen.loaderSprite.setRow(0);
			    LoadingScreen.loaderSprite.draw(g, x + 2 * width / 3, y, Graphics.TOP | Graphics.HCENTER);
			    y += LoadingScreen.loaderSprite.frameHeight;
			}
		
			// Ids 23..25 are the mode of the page 3 item set by measureItem. The progress bar
			// frame is 0, 1 or 2 to match.
			if (page == pages[3] && page.items != null && page.items[0].id == 23) {
			    progressBar.setRow(0);
			    progressBar.setFrame(0);
			    
				if(transMode != 1 && transMode != 2) {    
					progressBar.draw(g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
				} 

			    y += progressBar.frameHeight;
			    y += 2;
			}
		
			if (page == pages[3] && page.items != null && page.items[0].id == 24) {
			    progressBar.setRow(0);
			    progressBar.setFrame(1);
		
				if(transMode != 1 && transMode != 2) {    
					progressBar.draw(g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
				} 
			    y += progressBar.frameHeight;
			    y += 2;
			}
		
			if (page == pages[3] && page.items != null && page.items[0].id == 25) {	
				progressBar.setRow(0);
			    progressBar.setFrame(2);
			    
			    if(transMode != 1 && transMode != 2) {    
			        // закрытый уровень
			        if(fighterStats.getCounters(1).total[0] == 0 ) {
			            g.drawImage(lockedIcon, 
			                    x + width / 2,
			                    y+progressBar.frameHeight/2, 
			                    Graphics.HCENTER | Graphics.VCENTER);
			        } else {
			            progressBar.draw(g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
			        } 
			    } 

			    y += progressBar.frameHeight;
			    y += 2;
			}
	
			if (page.items != null && page.items[0].id == 33) {
			    int clipX = g.getClipX();      // сохранить параметры клипа
			    int clipXSize = g.getClipWidth();
			    volume.setFrame(0); 
			    volume.setRow(0);
			    volume.draw(g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
			    volume.setRow(1);
			    byte volumeLevel = options.isSoundEnabled() ? options.volume : 0;  // 0..100
			    // заполненная часть шкалы громкости
			    g.setClip(x + width / 2 - volume.frameWidth/2, g.getClipY(),(volumeLevel+1) * volume.frameWidth/100, g.getClipHeight());
			    volume.draw(g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
			    g.setClip(clipX, g.getClipY(), clipXSize, g.getClipHeight());
			    y += volume.frameHeight;
			    y += 2;
			}
		
			if (page.kind != 0 && page.items != null) {
			    // Kind 6 pages draw the first item at the bottom of the screen. Other pages draw
			    // it below the caption. Item 1 holds the text of the page body.
			    if (page.kind != 3 && page != pages[0x1d]) {
			        if (page.kind == 6) {
			            drawItem(g, x + width / 2
			                    - measureItem(page.items[0]) / 2, getHeight() - lineHeight,
			                    page.items[0], true);
			        } else {
			            drawItem(g, x + width / 2
			                    - measureItem(page.items[0]) / 2, y, page.items[0], true);
			            y += 2;
			            y += lineHeight;
		        }
		    }
		
			if(page == pages[31] && gmg1 != null){
        		g.drawImage(gmg1, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        		  y += gmg1.getHeight();
		            y += 2;
			}
			if(page == pages[32] && gmg2 != null) {
        		g.drawImage(gmg2, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        		  y += gmg2.getHeight();
		            y += 2;
			}
			if(page == pages[33] && gmg3 != null) {
        		g.drawImage(gmg3, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        		  y += gmg3.getHeight();
		            y += 2;
			}
		
			int textHeight = height - (y - bounds.y);

		    for (i = 0; i < rowIds.length; i++) {
		        if (rowIds[i] == page.items[1].id) {
		        	aRows = rowTexts[i];
		        }
		    }

		    if (page.items[1].id >= 1000) {
		    	aRows = new String[] { LanguageStrings.getInstance().getStrings()[page.items[1].id - 1000] };
		    }

		    if (aRows == null) {
		    	aRows = new String[] { texts.getLine(page.items[1].id) };
		    }

		    if (aRows == null) {
		    	aRows = new String[] { "ERROR" };
		    }
		    x += width * 10 / 100 / 2;
		    width = width * 90 / 100;
		    textHeight -= 4;
		    
		    // число видимых строк текста
		    i = textHeight / ((page.kind == 6 ? fontMenu.lineHeight : fontSmall.lineHeight) + 2);

		    height = i * ((page.kind == 6 ? fontMenu.lineHeight : fontSmall.lineHeight) + 2);

		    height += 4;
		    
		    g.setColor(0xC7DF80);
		    g.drawRect(x, y, (width - 1)
			            + ((i < aRows.length) ? (-arrows.frameWidth) : 0),
			            height - 1);
		    // The scroll is clamped to 0..(lines - visible). The clamped value is written back so
		    // key presses cannot run past the ends.
		    if(scroll < 0) {
		    	scroll = 0 ;
		    }
		    if (i > aRows.length) {
    	   		 i = aRows.length;
		    }

		    if (aRows.length - scroll < i) {
    	    		scroll = aRows.length - i;
		    }
		 
		     scrollPos = scroll;
		     

		    // полоса прокрутки, если текст не помещается
		    if (i < aRows.length) {
		        x += 2;
		        // Thumb position in proportion to the scroll. For example, scroll 5 of 10 extra
		        // lines in an 80 px track gives 40 px.
		        int thumbY = Math.min(100 * scroll / (aRows.length - i) * (height - arrows.frameHeight * 3 + 6) / 100,
		                height - arrows.frameHeight * 3 + 6);
		        arrows.setRow(4);
		        arrows.draw(g, x + width - arrows.frameWidth, y
		                + arrows.frameHeight + thumbY - 3, Graphics.TOP | Graphics.LEFT);
		        arrows.setRow(2);
		        arrows.draw(g, x + width - arrows.frameWidth, y,
		                Graphics.TOP | Graphics.LEFT);
		        arrows.setRow(3);
		        arrows.draw(g, x + width - arrows.frameWidth, y + height
		                - arrows.frameHeight, Graphics.TOP | Graphics.LEFT);
		        x -= 2;
		
		        if (page.kind == 6) {
		            x -= fontMenu.width("@");
		        }
		    }
		
		    x += 2;
		    y += 2;

		    for (int k = scroll; k < scroll + i; k++) {
		        if (page.kind == 6) {
		            fontMenu.drawString(g, aRows[k], x + width / 2
		                    - fontMenu.width(aRows[k]) / 2, y, Graphics.TOP | Graphics.LEFT);
		            y += fontMenu.lineHeight + 2;
		        } else {
		            // In kind 5 pages even lines are centred (headings) and odd lines are
		            // left-aligned.
		            if (page.kind == 5 && k % 2 == 0) {
		                fontSmall.drawString(g, aRows[k], x + width / 2
		                        - fontSmall.width(aRows[k]) / 2, y, Graphics.TOP | Graphics.LEFT);
		            } else {
		                fontSmall.drawString(g, aRows[k], x, y, Graphics.TOP | Graphics.LEFT);
		            }
		
		            y += fontSmall.lineHeight + 2;
		        }
		   }
		 }

		    break;
        case 1:
        	// диалог
        	for (i = 0; i < rowIds.length; i++) {
	            if (rowIds[i] == page.titleId) {
	            	aRows = rowTexts[i];
	            }
	        }

	        if (page.titleId >= 1000) {
	        	aRows = new String[] { LanguageStrings.getInstance().getStrings()[page.titleId
	                    - 1000] };
	        }

	        if (aRows == null) {
	        	aRows = new String[] { texts.getLine(page.titleId) };
	        }

	        if (aRows == null) {
	        	aRows = new String[] { "ERROR" };
	        }
           messageBox.setLines(aRows);
           g.translate((width - messageBox.getWidth()) / 2,
   		            (height - messageBox.height) / 2);
           messageBox.paint(g);
           g.translate(-(width - messageBox.getWidth()) / 2, -(height - messageBox.height) / 2);
		   break;
            case 4: {
            	// прокручиваемый текст, по окончании переход на backPage
            	int j;
            	 g.setColor(0x8FBE01);
		         g.fillRect(x, y, width, height);
		         g.drawImage(menuBg, x + width / 2, y + height - menuBg.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
		
		        g.drawImage(appIcon, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
		        y += appIcon.getHeight();
		        y += 2;
		
		        if (page.titleId >= 1000) {
		        	LanguageStrings.getInstance().getStrings();
		        }
		
		        for (i = 0; i < rowIds.length; i++) {
		            if (rowIds[i] == page.titleId) {
			            	aRows = rowTexts[i];
			            }
		        }
		
		        if (aRows == null) {
		        	aRows = new String[] { texts.getLine(page.titleId) };
		        }
		
		        if (aRows == null) {
		        	aRows = new String[] { "ERROR" };
		        }
		
		        for (i = 0; i < aRows.length; i++) {
		            g.drawImage(captionBg, x + width / 2, y, Graphics.TOP
		                    | Graphics.HCENTER);
		            fontBig.drawString(g, aRows[i], x + width / 2, y
		                    + (captionBg.getHeight() - fontBig.lineHeight) / 2,
		                    Graphics.TOP | Graphics.HCENTER);
		            y += captionBg.getHeight();
		        }
		
		        int textHeight = height - (y - bounds.y);
		
		        for (j = 0; j < rowIds.length; j++) {
		            if (rowIds[j] == page.items[0].id) {
		            	aRows = rowTexts[j];
		            }
		        }
		
		        if (page.items[0].id >= 1000) {
		        	aRows = new String[] {LanguageStrings.getInstance().getStrings()[page.items[0].id - 1000]};
		        }
		
		        if (aRows == null) {
		        	aRows = new String[] {texts.getLine(page.items[0].id)};
		        }
		
		        if (aRows == null) {
		        	aRows = new String[] {"ERROR"};
		        }
		
		        j = aRows.length * lineHeight;
		        x += width * 10 / 100 / 2;
		        width = width * 90 / 100;
		        i = textHeight / lineHeight;
		        height = i * lineHeight;
		        // The -10000 marker from gotoPage is replaced by -height, so the text scrolls in
		        // from below.
		        if (scroll < -9000) {
		            scroll = -height;
		        }
		        scrollPos = scroll;
		
		
		        for (int k = 0; k < aRows.length; k++) {
		            // Only lines fully inside the view are drawn.
		            if ((k + 1) * lineHeight - scroll >= 0
		                    && (k + 2) * lineHeight - scroll <= height) {
		                fontSmall.drawString(
		                        g,
		                        aRows[k],
		                        x + width / 2,
		                        (k + 1) * lineHeight + y + lineHeight / 2
		                                - fontSmall.lineHeight / 2 - scroll, Graphics.TOP
		                                | Graphics.HCENTER);
		            }
		        }
		        // Once all lines have scrolled out, the page returns to backPage, but only while
		        // no transition is running, so the switch happens once.
		        if (scroll >= j && transMode == 0) {
		            gotoPage(page.backPage);
		        }

		        break;
            }
    	case 7: 
		        g.setColor(0x8FBE01);
		        g.fillRect(0, 0, getWidth(), getHeight());
		        g.drawImage(menuBg, x + width / 2, y + height - menuBg.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
        	break;
        default:
        	break;
        }
        bounds.moveTo(x, y, width, height);
    }

    private void drawMenu(Graphics g, Bounds bounds) {
    	final  int x = bounds.x;
        int y = bounds.y;
        final int width = bounds.width;
        int height = bounds.height;
        int k = 0;
        int shiftY = 0;
        int slideY = 0;
        int slideX = 0;

        MenuPage page = pages[pageIndex];
        int selected = itemIndex;

        if (page == null || selected < 0) {
            return;
        }

        switch (page.kind) {
        case 0:
        	if (page.items != null) {
        		int listHeight = 0;
        		
        		 // If the items do not fit, one row is reserved above and one below for the scroll
        		 // arrows. Otherwise the list is centred vertically, except on pages 7 and 17.
        		 if ((k = page.items.length * lineHeight) > height) {
        			 // список не помещается: место под стрелки прокрутки
        			 listHeight = height - lineHeight * 2;
        			 y += lineHeight;
        		 } else {
        			 if (page != pages[7] && page != pages[17]) {
                    	 y += (height - k) / 2;
                     }
        			 
        			 listHeight = k;
        		 }
        		 
			     int viewCount = listHeight / lineHeight;	     
			     if(viewCount * lineHeight > listHeight)
			     {
			    	y += (viewCount * lineHeight - listHeight)/2;
					listHeight = viewCount * lineHeight;		        
			     }
			    
        		 if (scrollPos < 0) {
        			 scrollPos = 0;
        		 }

        		 // The window follows the selection: it moves by one line down, or jumps up to the
        		 // selected item.
        		 if (selected - scrollPos >= viewCount) {
        			 scrollPos++;
        		 } else if (selected < scrollPos) {
        			 scrollPos = selected;
        		 }

        		 if (viewCount >= page.items.length) {
        			 scrollPos = 0;
        		 }

                 if ((k = scrollPos) > 0) {
                     g.setClip(bounds.x, bounds.y,
                             bounds.width, bounds.height);
                     arrows.setRow(2);
                     arrows.draw(g, bounds.x +
                             (bounds.width -
                             arrows.frameWidth >> 1), bounds.y, Graphics.TOP | Graphics.LEFT);
                 }


			    y += (listHeight - viewCount * lineHeight) >> 1;
                g.setClip(x, y, width, listHeight -(listHeight -viewCount * lineHeight));
                
			    int grow = 0;
			    int extraRow = 0;

                // анимация перехода к следующему пункту
                if(transMode == 3) {
                	// While the selection is not on the last visible row, the frame slides down.
                	// On the last row the whole list slides up by one row, and one extra row is
                	// drawn for the item coming into view.
                	if(selected - k < viewCount - 1) {
                		shiftY = transProgress * lineHeight / 100;
		    		} else {
		    			 if(nextItem() != itemIndex) {
		    				 slideY = lineHeight - transProgress * lineHeight / 100;
		    				 shiftY = lineHeight;
		    				 y -= lineHeight;
		    				 extraRow = 1;
		    			 }
		    		}
	
		    		// The frame width changes gradually between the two items' widths. For
		    		// example, from 60 px to 100 px at 50% it is 60 + 20 = 80 px.
		    		grow = transProgress * (measureItem(page.items[nextItem()]) -
		    		measureItem(page.items[selected])) / 100;
                }

				// анимация перехода к предыдущему пункту
				if(transMode == 4) { 
					if(selected > k) {
						shiftY = -(transProgress * lineHeight / 100);
					} else {
						if(prevItem() != itemIndex) {
							 slideY = transProgress * lineHeight / 100 - lineHeight;
							 shiftY = -lineHeight;

							 if(k > 0) {
			                    k--;
			                 }
							 extraRow = 1;
						 }
					}

					  grow =  transProgress * (measureItem(page.items[prevItem()]) -
					   measureItem(page.items[selected])) / 100;
				}
				
				if(transMode == 2) {
					// Page transition: even items move left and odd items move right, opening up
					// from the middle.
					slideX = transProgress * width / 100;
				}
				
				if(transMode == 1) {
					slideX = (100 - transProgress) * width / 100;
				}

                 for (; k < viewCount + extraRow + scrollPos && k < page.items.length; k++) {
                     if (transMode == 4) {    
                    	// While moving up, the frame is drawn relative to the next row down,
                    	// because shiftY is negative.
                    	if(k + 1 == selected && slideX == 0) {
                         drawSelection(g, x + width / 2 -
                                 (measureItem(page.items[k + 1]) + grow) / 2,
                                 y + shiftY + lineHeight, measureItem(page.items[k + 1]) + grow,
                                 lineHeight, grow != 0);
                    	}
                    } else if (k == selected && slideX == 0) {
                         drawSelection(g, x + width / 2 -
                                 (measureItem(page.items[k]) + grow) / 2,
                                 y + shiftY, measureItem(page.items[k]) + grow, lineHeight, grow != 0);
                    }
                    
                    drawItem(g, x + width / 2 - measureItem(page.items[k]) / 2 +
                             (k % 2 == 0 ? -slideX : slideX), y + slideY,
                            page.items[k], k == selected && transMode == 0);
                    y += lineHeight;
                }


                if ((scrollPos + viewCount) < page.items.length) {
                    g.setClip(bounds.x, bounds.y,
                            bounds.width, bounds.height);
                    arrows.setRow(3);
                    arrows.draw(g, bounds.x + bounds.width / 2 - arrows.frameWidth / 2,
                            bounds.y + bounds.height - arrows.frameHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        	break;	
        default:
        	break;
        }
    }

    private void drawItem(Graphics g, int x, int y, MenuItem item, boolean active) {
        // -1 is the value set by resetItemCache to force measuring, which also fills in item.text.
        if (item.cachedId == -1 || item.cachedId != item.id) {
            measureItem(item);
        }

        int m = y + lineHeight / 2;
        x += 4;

        // закрытый уровень нельзя выбрать
        if (pages[pageIndex] == pages[3]) {
            // Drawing the item disables moving forward from page 3 in locked mode 25. It has to be
            // recalculated on every draw because the mode changes.
            if (item.id == 25 && fighterStats.getCounters(1).total[0] == 0) {
                pages[pageIndex].okPage = 0;
                pages[pageIndex].items[0].selectPage = 0;
            } else {
                pages[pageIndex].okPage = 4;
                pages[pageIndex].items[0].selectPage = 4;
            }
        }

        if (item.leftCmd != 0 || item.leftPage != 0) {
            arrows.setRow(0);

            if (active) {
                arrows.draw(g, x, m - arrows.frameWidth / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (item.leftCmd != 0 || item.leftPage != 0
                || item.rightCmd != 0 || item.rightPage != 0) {
            x += arrows.frameWidth + 2;
        }

        // Kinds 5..9 are checkboxes tied to the options; their state is set in measureItem.
        if (item.kind > 4) {
            checkbox.setRow(item.checked ? 1 : 0);
            checkbox.draw(g, x, m - checkbox.frameWidth / 2, Graphics.TOP | Graphics.LEFT);
            x += checkbox.frameWidth + 2;
        }

        fontMiddle.drawString(g, item.text, x, m - fontMiddle.lineHeight / 2,
                Graphics.TOP | Graphics.LEFT);
        int right = x + (fontMiddle.width(item.text) + 2);
        right += 2;

        if (item.rightCmd != 0 || item.rightPage != 0) {
            arrows.setRow(1);

            if (active) {
                arrows.draw(g, right, m - arrows.frameWidth / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // обновляет текст пункта по настройкам и возвращает его ширину
    private int measureItem(MenuItem item) {
		int i = 0;
		// Kinds 2 and 3 change the item id to match options.aiLevel or options.side. Because of the
		// new id the cache check below no longer matches, so the text is rebuilt.
		if(item.kind == 2) {
		    if(options.aiLevel == 0) { item.id = 23; }
		    else if(options.aiLevel == 1) { item.id = 24;}
		    else if(options.aiLevel == 2) { item.id = 25;}
		}
		
		if(item.kind == 3) {
		    if(options.side == 0) {
		        item.id = 30;
		    }
		    else if(options.side == 1) {
		        item.id = 31;
		    }
		}
		
		if (item.kind == 5) {
		    item.checked = options.isLockEnabled();
		    i += checkbox.frameWidth + 2;
		}
		
		if (item.kind == 6) {
		    item.checked = options.isTimerEnabled();
		    i += checkbox.frameWidth + 2;
		}
		
		if (item.kind == 7) {
		    item.checked = options.isSoundEnabled();
		    i += checkbox.frameWidth + 2;
		}
		
		if (item.kind == 8) {
		    item.checked = options.isVibrationEnabled();
		    i += checkbox.frameWidth + 2;
		}
		if (item.kind == 9) {
		     item.checked = options.isTutorialEnabled();
		     i += checkbox.frameWidth + 2;
		}

		// The checkbox state is updated before this check so it stays current even when the width
		// comes from the cache.
		if (item.cachedId == item.id) {
		    return item.cachedWidth;
		}
		
		item.text = null;
		
		if (item.id == -17) {
			// -17 has no text. Three spaces keep a small width, so the frame can be drawn.
			item.text = "   ";
		}


		// пункты с номером от 1000 - названия языков
		if (item.id >= 1000) {
			item.text = LanguageStrings.getInstance().getStrings()[item.id - 1000];
		}

		if (item.text == null) {
			item.text = texts.getLine(item.id);
		}
			
		
		if (item.text == null) {
			item.text = "ITEM " + String.valueOf(item.id);
		}
		
		if (item.id == 19) {
		    String s = getLabel();
		    // Without a label for the language, the demo shows the text with id 91.
		    if(s == null && isDemo()) {
		        s = texts.getLine(91); 
		    }
		    
		    
		    if (s != null) {
		        item.text = s;
		    }
		}
		
		int width = i + (fontMiddle.width(item.text) + 8);
		
		if (item.leftCmd != 0 || item.rightCmd != 0
		        || item.leftPage != 0 || item.rightPage != 0) {
		    // Room for the left and right arrows, each with 2 px of spacing.
		    width += 2 * (arrows.frameWidth + 2);
		}

		item.cachedId = item.id;
		item.cachedWidth = width;
		return width;
	}

    // рамка выбранного пункта из четырех углов
    private static void drawSelection(Graphics g, int x, int y, int width, int height, boolean resizing) {
        int gClipX = g.getClipX();
        int gClipY = g.getClipY();
        int gClipW = g.getClipWidth();
        int gClipH = g.getClipHeight();
        
		// An odd size is rounded to even so the four corners split evenly. While the frame
		// resizes it is rounded down, otherwise up. For example, a width of 51 gives 52 and halves
		// of 26.
		int evenHeight = height + ((height % 2 == 0) ? 0 : (resizing ? -1 : 1));
        int evenWidth = width + ((width % 2 == 0) ? 0 : (resizing ? -1 : 1));
		
        selectFrame.setRow(0);
        selectFrame.setFrame(0); 
        g.setClip(x, y, evenWidth / 2, evenHeight / 2);
        selectFrame.draw(g, x, y, Graphics.TOP | Graphics.LEFT);

        selectFrame.setRow(1);
        selectFrame.setFrame(0); 
        g.setClip(x, y + evenHeight / 2, evenWidth / 2, evenHeight / 2);
        selectFrame.draw(g, x,  y + evenHeight - selectFrame.frameHeight, Graphics.TOP | Graphics.LEFT);
        
   	    selectFrame.setRow(0);  
  	    selectFrame.setFrame(1); 
  	    g.setClip(x + evenWidth / 2, y, evenWidth / 2, evenHeight / 2);
  	    selectFrame.draw(g, x + evenWidth - selectFrame.frameWidth, y, Graphics.TOP | Graphics.LEFT);

        selectFrame.setRow(1);
        selectFrame.setFrame(1); 
        g.setClip(x + evenWidth / 2, y + evenHeight / 2, evenWidth / 2, evenHeight / 2);
        selectFrame.draw(g, x + evenWidth - selectFrame.frameWidth, y + evenHeight - selectFrame.frameHeight, Graphics.TOP | Graphics.LEFT);
		
        // The clip is restored because the caller sets its own clip for the list.
        g.setClip(gClipX, gClipY, gClipW, gClipH);
    }

    private static void resetItemCache() {
        // Clears texts and widths on every page, so they are built again with the current
        // language.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null || pages[i].items == null) {
                continue;
            }

            for (int j = 0; j < pages[i].items.length; j++) {
                if (pages[i].items[j] == null) {
                    continue;
                }

                pages[i].items[j].cachedId = -1;
                pages[i].items[j].text = null;
            }
        }
    }

    public final void paintSoftKeys(Graphics g, String left, String right) {
    	int i, j;

        if (commands == null) {
            return;
        }

        StringTable lTexts = LanguageStrings.getInstance().getSelected();

        // Pages 34 and 37 have their own soft-key labels. The OK action (26, the store link) is
        // enabled only if setup allows it on exit and the link exists.
        if (pageIndex == 34) {
            if(!isDemo()) {    
            	if(isSetupFlag(false) && null != getStoreUrl()) {
		              pages[34].okCmd = 26;
		              fontMiddle.drawString(g, lTexts.getLine(19), 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		        }else {
		        	pages[34].okCmd = 0;
		        }
		        fontMiddle.drawString(g, lTexts.getLine(20), this.getWidth() - 2,  this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if(pageIndex == 37) {
        	if(isSetupFlag(false) && null != getStoreUrl()) {
	            pages[37].okCmd = 26;
	            fontMiddle.drawString(g, lTexts.getLine(90), 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		    } else {
		    	pages[37].okCmd = 0;
		    }
            if(gameOver ) { 
            	fontMiddle.drawString(g, lTexts.getLine(6), getWidth() - 2,  getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		     } else {
            	fontMiddle.drawString(g, lTexts.getLine(20), this.getWidth() - 2,  this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		     }           
        } else { 
        	g.setClip(0, 0, getWidth(), getHeight());

	        i = -1;
	
	        // The left key also accepts "B" and "C" for frames 0 and 2. update() passes only "O"
	        // or null. A null value here would throw.
	        if (left.equals("O")) {
	        	i = 3;
			} else if (left.equals("B")) {
	        	i = 0;
	         } else if (left.equals("C")) {
	        	i = 2;
	         }
	
	        if (i != -1) {
	             commands.setFrame(i);
	             commands.draw(g, 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
	        }
	        j = -1;
	
	        if (right.equals("O")) {
	        	  j = 3;
	        } else if (right.equals("B")) {
	        	j = 1;
	        } else if (right.equals("C")) {
	        	j = 2;
	       }
	
	       if (j != -1) {
	            commands.setFrame(j);
	            commands.draw(g, this.getWidth() - 2,  this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	       }
		   if(isDemo() && pages[pageIndex].kind != 7) {
				fontBig.drawString(g, lTexts.getLine(92), getWidth() / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
        }

    }

    private static boolean isSetupFlag(boolean menu) {
        // Both flags are read from the "HO-BuySetup" property on the first call and cached. A
        // missing or empty property turns both off.
        if (menuSetupFlag == null) {
            String s = midlet.getAppProperty("HO-BuySetup");
			if (s == null || s.length() == 0) {
				menuSetupFlag = new Boolean(false);
				exitSetupFlag = new Boolean(false);
	        } else {
	        	menuSetupFlag = new Boolean(s.indexOf("menu") > -1);
	            exitSetupFlag = new Boolean(s.indexOf("exit") > -1);
	        }
        }

        return menu ? menuSetupFlag.booleanValue() : exitSetupFlag.booleanValue();
    }

    // подпись из свойства приложения, \\uXXXX раскрываются, не длиннее 16 символов
    private static String getLabel() {
        // The label is read from the "HO-Label-<code>" property for the current language.
        String s = "HO-Label-" + ResourceConfig.locales[LanguageStrings.getInstance().selectedIndex];
        String s1 = midlet.getAppProperty(s);
        
		if (s1 == null || s1.length() == 0) {
			return null;
		} else {
			if( s1.indexOf("\\u") >= 0) {
			    StringBuffer sb = new StringBuffer(s1);
			   
			    int i = 0;
			    char[] hex = new char[4];
			    do {
			        if(sb.charAt(i++) == '\\') {
			            if(sb.charAt(i) == 'u') { 
			 				sb.getChars(i + 1, i + 5, hex, 0); 
                            sb.setCharAt(i-1, (char)Integer.parseInt(new String(hex), 16));
                            sb.delete(i, i + 5);
                            }
			        }
				 } while(i < sb.length());
			    
			    s1 = sb.toString();
		 	    // The label is cut to 16 characters and uppercased, as on the other captions.
		 	    if(s1.length() > 16) {
		 	      s1 = s1.substring(0, 16);
			    }

		        return s1.toUpperCase();
		    } else {
		        if(s1.length() > 16) {
		            s1 = s1.substring(0, 16);
		        }	
				return s1.toUpperCase();
		    }
		}
	}
	    
    private static String getStoreUrl() {
        // The link depends on the language stored in the options, not the one active in the
        // localizer.
        String s =  "HO-URL-" + ResourceConfig.locales[options.getLanguage()];
        String s1 = midlet.getAppProperty(s);
		if (s1 == null || s1.length() == 0) {
			return null;
		} else {
			return s1;
		}
	}      
    
    public static boolean isDemo() {
    	if(demoFlag == null) {
    		try {
				// The full version is enabled only when "HO-Demo" equals this fixed value. Any
				// other value, a missing property or an exception means the demo. The result is
				// cached.
				if ("BEJ8K52N7A".equals(midlet.getAppProperty("HO-Demo"))) {
					demoFlag =  new Boolean(false);
				}
				else {
					demoFlag =  new Boolean(true);
				}
    		} catch (Exception e) {
				demoFlag =  new Boolean(true);
    		}
    	}
		return demoFlag.booleanValue();
    }

    // область рисования; после вывода содержимого сужается до оставшейся части
    private static final class Bounds {
        public int x;
        public int y;
        public int width;
        public int height;

        Bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public final void moveTo(int nx, int ny, int nw, int nh) {
            // The area shrinks to what is left after the drawn content. For example, height 200
            // and y moved from 0 to 120 gives min(80, nh).
            width = Math.min(width - (nx - x), nw);
            height = Math.min(height - (ny - y), nh);
            x = nx;
            y = ny;
        }
    }
}
