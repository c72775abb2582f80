/**
 * Holds the label arrays for the menus, difficulties and characters, plus a 3x3 byte grid; getCell
 * and setCell take the column first but index grid[row][col], so callers must keep that argument
 * order.
 */
public final class MenuText {
	public String[] mainMenuItems = { "挑战大赛", "比武擂台", "音乐:  ", "更多游戏", "帮助说明", "关　　 于",
			"退出游戏" };
	public String[] pauseMenuItems = { "回到游戏", "音乐:  ", "帮助说明", "回主菜单" };
	public String[] difficultyItems = { "简单", "普通", "困难", "游戏难度: " };
	public String[] characterNames = { "张飞", "关羽", "莉莉", "士兵A", "士兵B" };

	private byte[][] grid = new byte[3][3];

	public String[] optionItems = { "帮助说明", "开", "关", "关　　于" };

	public MenuText() {
		String[] lineupNames = { "张飞初阵", "斗云长", "战双雄", "夺冠致辞", "云长初阵",
				"双龙会", "群英转", "夺冠致辞", "莉莉初阵", "龙虎斗", "三英战", "夺冠致辞" };

	}

	public final byte getCell(int col, int row) {
		return this.grid[row][col];
	}

	public final void setCell(int col, int row, byte value) {
		this.grid[row][col] = value;
	}
}
