/*
 * Holds the state of a 24-slot board laid out as four rows of six, together with budget, play
 * statistics and per-slot lookup tables, and turns slot indices into row, side, kind and display
 * text through TextResources. The central flow is placeTile: it consumes an open slot from
 * filledMask, opens follow-on slots and advances currentRow, then folds every open slot's pattern,
 * rank, side and slotTypes/2 into the ownedMask, typeFlags, typeSeen and rowMask unlock sets.
 * simulatePlacement repeats the filledMask part of that logic without side effects, so the hasNew
 * and getNew queries can preview what a placement would unlock. reset restores a fresh board,
 * fillDefaults marks everything unlocked, and save and load stream the persistent fields in one
 * fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoardState {

	/**
	 * Four per-index values read and written through getLevel and setLevel; reset sets them to
	 * zero.
	 */
	private int[] levels;

	/**
	 * Four limits, reset to 16777215 (all 24 low bits set) and otherwise changed only through
	 * setLimit or load.
	 */
	private int[] limits;

	private int[] costs;

	/**
	 * One int per row; getPattern takes three bits per column from it, so each slot yields a value
	 * from 0 to 7.
	 */
	private int[] patterns;

	/**
	 * Per-slot code returned by getRank; getKind uses code/2%3, getVariant uses code%2, and
	 * placeTile uses code/2 as the rowMask bit.
	 */
	private int[] slotTypes;

	private int[] tiers;

	/**
	 * Twelve entries addressed as slot*6 + salvo*2 + score, so slot 0..1, salvo 0..2 and score
	 * 0..1 cover indices 0..11.
	 */
	private int[] flags;

	/**
	 * Four tiers of 18 prices each, indexed by qty*3 + price in isAffordable and getPriceAt.
	 */
	private int[][] prices;

	/**
	 * Two bits for each of the 24 slots, so 48 bits of the long are used; within this class it is
	 * only read, saved and loaded.
	 */
	private long packedChoices;

	/**
	 * One bit per side value (0 or 1) of any slot that was open during a placeTile scan.
	 */
	private int typeSeen;

	/**
	 * One bit per slotTypes code seen among open slots; isPrimaryFlag tests bit idx*2 and
	 * isSecondaryFlag tests bit idx*2+1.
	 */
	private int typeFlags;

	/**
	 * One bit per slotTypes/2 value seen among open slots; the third-slot and non-third-slot
	 * methods read its low six bits as side*3 + column.
	 */
	private int rowMask;

	/**
	 * One bit per pattern value seen among open slots; the count and name methods look only at
	 * bits 0..5.
	 */
	private int ownedMask;

	/**
	 * One bit per row (0..3) whose previous row had its last column placed; bit 0 starts set after
	 * reset.
	 */
	private int boostMask;

	/**
	 * One bit per slot (row*6 + column) that is currently open for placement; all 24 bits set
	 * means full, and placeTile then stops changing it.
	 */
	private int filledMask;

	/**
	 * Row in which placements advance column by column; placements in other rows only extend up to
	 * column 2.
	 */
	private int currentRow;

	/**
	 * Column of the latest placement made outside currentRow, reset to 0 when column 3 of
	 * currentRow is placed; it picks the slot opened when currentRow advances onto an empty mask.
	 */
	private int lastCol;

	/**
	 * Twelve bits addressed as group*3 + bit by isEnabled; reset enables all of them.
	 */
	private int enabledMask;

	public int selectedCar;

	public int budget;

	private int plays;

	private int steps;

	private int earned;

	public boolean completed;

	public boolean overflowed;

	public BoardState() {
		this.levels = new int[4];
		this.limits = new int[4];
		// costs, slotTypes and tiers each hold 24 entries, one per slot index.
		this.costs = new int[] { 0x64, 0x64, 0x64, 0x64, 0x64, 0x190, 0xc8, 0xfa, 0xfa, 0xfa, 0xfa, 0x29e, 0x15e, 0x15e, 0x15e, 0x15e, 0x15e, 0x352, 0x1c2, 0x1c2, 0x1c2, 0x1c2, 0x1c2, 0x3e8 };
		this.slotTypes = new int[] { 0, 4, 1, 0, 1, 2, 6, 0xa, 6, 7, 7, 8, 2, 4, 1, 2, 3, 3, 8, 0xa, 9, 8, 9, 9 };
		this.tiers = new int[] { 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 2, 1, 0, 0, 1, 1, 2, 2, 2 };
		this.flags = new int[12];
		this.prices = new int[][] { { 0x96, 0xc8, 250, 0x64, 0x78, 0x8c, 0x8c, 180, 220, 50, 0x4b, 0x64, 50, 50, 50, 0x64, 0x96, 0xc8 }, { 0x12c, 400, 500, 200, 240, 280, 280, 360, 440, 0x64, 0x96, 0xc8, 50, 50, 50, 200, 300, 400 }, { 0x1c2, 600, 750, 0x12c, 0x168, 420, 420, 540, 660, 150, 225, 300, 50, 50, 50, 300, 450, 600 }, { 0x1c2, 800, 1000, 400, 480, 560, 560, 720, 880, 200, 300, 400, 50, 50, 50, 400, 600, 800 } };
		this.patterns = new int[] { 0x4608, 0x58c8, 0x58c8, 0x58c8 };
		// reset leaves this long untouched, so it keeps its constructed value until load replaces
		// it.
		this.packedChoices = 160842843834660L;
		this.reset();
	}

	/**
	 * Starts a new board with only slot 0 open in row 0. The unlock masks keep just their first
	 * bit, and ownedMask 5 also holds pattern 2. budget is 300 and the statistics are zero.
	 * completed, overflowed and packedChoices keep their current values.
	 */
	public final void reset() {
		this.typeSeen = 1;
		this.typeFlags = 1;
		this.ownedMask = 5;
		this.boostMask = 1;
		this.rowMask = 1;
		this.filledMask = 1;
		this.currentRow = 0;
		this.lastCol = 0;
		this.steps = 0;
		this.plays = 0;
		this.enabledMask = 0xfff;
		this.budget = 300;
		this.earned = 0;
		for (int i = 0; i < this.levels.length; ++i) {
			this.levels[i] = 0;
		}
		this.selectedCar = 0;
		for (int i = 0; i < this.limits.length; ++i) {
			this.limits[i] = 16777215;
		}
		for (int i = 0; i < this.flags.length; ++i) {
			this.flags[i] = 0;
		}
	}

	public final String getTitle(int slotId) {
		return TextResources.getString(TextResources.TITLE + slotId);
	}

	public final void recordPlay() {
		++this.plays;
	}

	public final void recordStep() {
		++this.steps;
	}

	public final int getTier(int typeIndex) {
		return tiers[typeIndex];
	}

	/**
	 * Percent of a 24-step run, capped: 6 steps give 25, while 30 steps give 125, which is clamped
	 * to 100.
	 */
	public final int getProgressPercent() {
		return Math.min(100, steps * 100 / 24);
	}

	/**
	 * Maps 0 to plays, 1 to steps, 2 to the formatted earned total and 3 to the progress percent;
	 * any other type yields an empty string.
	 */
	public final String getStatText(int type) {
		switch (type) {
		case 0:
			return String.valueOf(plays);
		case 1:
			return String.valueOf(steps);
		case 2:
			return TextResources.formatAmount(earned);
		case 3:
			return TextResources.formatPercent(getProgressPercent());
		default:
			return "";
		}
	}

	/**
	 * Side is the parity of the row, so rows 0 and 2 give 0 and rows 1 and 3 give 1; slot 14 is in
	 * row 2, so its side is 0.
	 */
	public final int getSide(int type) {
		if (isValidSlot(type)) {
			return type / 6 % 2;
		}
		return -1;
	}

	public final int getRow(int type) {
		if (isValidSlot(type)) {
			return type / 6;
		}
		return -1;
	}

	/**
	 * type is ignored; only sideIdx picks between the two fixed-point constants.
	 */
	public final int getBonusValue(int type, int sideIdx) {
		return ( sideIdx == 0) ? FixedMath.fromInt(0x25) : FixedMath.fromInt(0x32);
	}

	/**
	 * Only four slotType codes carry a bonus; every other code returns 0.
	 */
	public final int getBonusForSlot(int slotType) {
		switch (slotType) {
		case 3:
			return FixedMath.fromInt(0x25);
		case 8:
			return FixedMath.fromInt(0x32);
		case 0xe:
			return FixedMath.fromInt(0x21);
		case 0x14:
			return FixedMath.fromInt(0x24);
		default:
			return 0;
		}
	}

	/**
	 * Example: slot 11 has code 8, so its kind is 8/2%3 = 1.
	 */
	public final int getKind(int type) {
		if (isValidSlot(type)) {
			return slotTypes[type] / 2 % 3;
		}
		return -1;
	}

	/**
	 * Unlike getKind, this and getGroup work on the raw code rather than on slotTypes: code 7
	 * gives kind 3%3 = 0 and group 7/6 = 1.
	 */
	public final int getKindIndex(int type) {
		return type / 2 % 3;
	}

	public final int getGroup(int type) {
		return type / 2 / 3;
	}

	public final int getRank(int type) {
		if (isValidSlot(type)) {
			return slotTypes[type];
		}
		return -1;
	}

	/**
	 * Variant is the low bit of the slot's code: slot 7 has code 0xa, so its variant is 0.
	 */
	public final int getVariant(int type) {
		if (isValidSlot(type)) {
			return slotTypes[type] % 2;
		}
		return -1;
	}

	/**
	 * set is unused; the bit tested is group*3 + bit, so group 2 with bit 1 checks bit 7.
	 */
	public final boolean isEnabled(int group, int set, int bit) {
		int bitIndex = bit + group * 3;
		if (((this.enabledMask & 1 << bitIndex) >> bitIndex > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: tier 0, qty 2 and price 1 give index 7, whose price is 180, so a budget of 300
	 * passes. Indices past 17 return false instead of throwing.
	 */
	public final boolean isAffordable(int tier, int qty, int price) {
		int idx;
		if ((idx = qty * 3 + price) < this.prices[tier].length) {
			if (this.budget >= this.prices[tier][idx]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Uses the same indexing as isAffordable; an index past the end of the tier's row returns 0.
	 */
	public final int getPriceAt(int tier, int qty, int price) {
		int idx;
		if ((idx = qty * 3 + price) < this.prices[tier].length) {
			return this.prices[tier][idx];
		}
		return 0;
	}

	public final int getLevel(int idx) {
		return levels[idx];
	}

	public final void setLevel(int idx, int val) {
		levels[idx] = val;
	}

	public final void setLimit(int val, int idx) {
		limits[idx] = val;
	}

	public final int getLimit(int idx) {
		return limits[idx];
	}

	// Two bits per slot are packed into a single long.
	public final int getPackedChoice(int type) {
		if (isValidSlot(type)) {
			// Slot 23 uses bits 46 and 47; an invalid slot gives 0.
			return (int) ((this.packedChoices & 3L << type * 2) >> type * 2);
		}
		return 0;
	}

	/**
	 * Index example: slot 1, salvo 2 and score 1 give 6 + 4 + 1 = 11, the last entry.
	 */
	public final int getFlag(int slot, int salvo, int score) {
		return this.flags[slot * 6 + salvo * 2 + score];
	}

	public final void setFlag(int slot, int salvo, int score, int val) {
		this.flags[slot * 6 + salvo * 2 + score] = val;
	}

	/**
	 * A zero flag means unset and is always available. A set value blocks any sel at or above it:
	 * a flag of 3 blocks sel 3 and sel 5 but not sel 2.
	 */
	public final boolean isFlagAvailable(int slot, int salvo, int score, int sel) {
		if((this.getFlag(slot, salvo, score) != 0 && (this.getFlag(slot, salvo, score) <= sel))) {
			return false;
		}
		return true;
	}

	public final String getSlotName(int type) {
		if (isValidSlot(type)) {
			return TextResources.getString(TextResources.SLOT_NAME + type);
		}
		return "";
	}

	public final String getLevelName(int type, boolean full) {
		if (isValidSlot(type)) {
			if (full) {
				return TextResources.getString(TextResources.LEVEL_NAME_FULL + type);
			}
			return TextResources.getString(TextResources.LEVEL_NAME_SHORT + type);
		}
		return "";
	}

	/**
	 * Produces the label for pos followed by x+1, so column 0 is shown as 1; parseSlot reads this
	 * form back.
	 */
	public final String formatSlot(int pos, int x) {
		return new StringBuffer().append(getTypeLabel(pos)).append(" ").append(x + 1).toString();
	}

	/**
	 * Writes all three arguments into the shared TextResources.formatArgs before formatting, which
	 * overwrites that array's earlier contents; y and z are shown one-based.
	 */
	public final String formatSlotDetail(int x, int y, int z) {
		TextResources.formatArgs[0] = getTypeLabel(x);
		TextResources.formatArgs[1] = Integer.toString(y + 1);
		TextResources.formatArgs[2] = Integer.toString(z + 1);
		return TextResources.format(TextResources.getString(TextResources.SLOT_DETAIL), TextResources.formatArgs);
	}

	public final String getGroupName(int idx) {
		return TextResources.getString(TextResources.GROUP_NAME + idx);
	}

	/**
	 * Uses the row index with the same GROUP_NAME table as getGroupName.
	 */
	public final String getRowName(int type) {
		if (isValidSlot(type)) {
			int idx = type / 6;
			return TextResources.getString(TextResources.GROUP_NAME + idx);
		}
		return "";
	}

	/**
	 * Builds five lines, each separated by a newline with spaces around it: pattern name, side
	 * label, one-based kind, one-based variant and cost. Each line reuses formatArgs[0], and an
	 * invalid slot gives an empty string.
	 */
	public final String getDescription(int type) {
		StringBuffer buf = new StringBuffer();
		if (isValidSlot(type)) {
			TextResources.formatArgs[0] = getTypeName(getPattern(type));
			buf.append(TextResources.format(TextResources.getString(TextResources.DESC_TYPE), TextResources.formatArgs));
			buf.append(" \n ");
			TextResources.formatArgs[0] = getTypeLabel(getSide(type));
			buf.append(TextResources.format(TextResources.getString(TextResources.DESC_SIDE), TextResources.formatArgs));
			buf.append(" \n ");
			TextResources.formatArgs[0] = Integer.toString(getKind(type) + 1);
			buf.append(TextResources.format(TextResources.getString(TextResources.DESC_KIND), TextResources.formatArgs));
			buf.append(" \n ");
			TextResources.formatArgs[0] = Integer.toString(getVariant(type) + 1);
			buf.append(TextResources.format(TextResources.getString(TextResources.DESC_VARIANT), TextResources.formatArgs));
			buf.append(" \n ");
			TextResources.formatArgs[0] = Integer.toString(getCost(type));
			buf.append(TextResources.format(TextResources.getString(TextResources.DESC_COST), TextResources.formatArgs));
		}
		return buf.toString();
	}

	public final boolean isValidSlot(int pos) {
		if (pos >= 0 && pos < 24) {
			return true;
		}
		return false;
	}

	public final int getCost(int type) {
		if (isValidSlot(type)) {
			return costs[type];
		}
		return 0;
	}

	/**
	 * Always counts the amount toward earned as well as toward budget.
	 */
	public final void addBudget(int delta) {
		addAmount(delta, true);
	}

	/**
	 * With accumulate false, only budget changes.
	 */
	public final void addAmount(int val, boolean accumulate) {
		if (accumulate) {
			this.earned += val;
		}
		this.budget += val;
	}

	public final void spendBudget(int delta) {
		this.budget -= delta;
	}

	/**
	 * Column 5 is the last column of each row.
	 */
	public final boolean isLastInRow(int type) {
		if (isValidSlot(type)) {
			if (type % 6 == 5) {
				return true;
			}
			return false;
		}
		return false;
	}

	// Each row pattern holds three bits per column.
	public final int getPattern(int type) {
		if (isValidSlot(type)) {
			int row = type / 6;
			int col = type % 6;
			int shift = 3;
			// Example: column 2 shifts by 6, masks bits 6..8 and moves them back down to bits
			// 0..2.
			return (this.patterns[row] & 7 << col * shift) >> col * shift;
		}
		return 0;
	}

	/**
	 * Placing the last column moves on to the next row, clamped at row 3; other columns stay in
	 * their row, and an invalid slot gives 0 rather than -1.
	 */
	public final int getNextRow(int type) {
		if (isValidSlot(type)) {
			int row = type / 6;
			if (this.isLastInRow(type)) {
				if (row == 3) {
					return row;
				}
				return row + 1;
			}
			return row;
		}
		return 0;
	}

	/**
	 * Scans the bits in ascending order, so the lowest open slot decides the row; returns -1 when
	 * nothing is open.
	 */
	public final int getFirstFilledRow() {
		for (int bit = 0; bit < 24; ++bit) {
			if ((this.filledMask & 1 << bit) >> bit > 0) {
				return bit / 6;
			}
		}
		return -1;
	}

	/**
	 * Only bits 0..5 are counted; after reset ownedMask is 5, so this gives 2 and
	 * countOwnedSpecial gives 1.
	 */
	public final int countOwned() {
		int total = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.ownedMask & 1 << bit) >> bit > 0)) {
				++total;
			}
		}
		return total;
	}

	public final int countOwnedSpecial() {
		int total = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.ownedMask & 1 << bit) >> bit > 0)) {
				int type = bit;
				if (isSpecialSlot(type)) {
					++total;
				}
			}
		}
		return total;
	}

	/**
	 * The array is sized by countOwned and filled in the same bit order, so it has no gaps.
	 */
	public final String[] getOwnedNames() {
		String[] result = new String[countOwned()];
		int i = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.ownedMask & 1 << bit) >> bit > 0)) {
				result[i++] = getTypeName(bit);
			}
		}
		return result;
	}

	/**
	 * Uses the same special test and bit order as countOwnedSpecial, so the array is filled
	 * exactly.
	 */
	public final String[] getOwnedSpecialNames() {
		String[] result = new String[countOwnedSpecial()];
		int i = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.ownedMask & 1 << bit) >> bit > 0)) {
				int type = bit;
				if (isSpecialSlot(type)) {
					result[i++] = getTypeName(bit);
				}
			}
		}
		return result;
	}

	/**
	 * When isSecondary is set, the first two names map to 6 and 7 instead of 0 and 1; names 2..5
	 * ignore it, and an unmatched name gives -1.
	 */
	public final int indexOfName(String name, boolean isSecondary) {
		int index = -1;
		if (name.equals(TextResources.getString(TextResources.TYPE_NAME))) {
			if (isSecondary) {
				index = 6;
			} else {
				index = 0;
			}
		} else if (name.equals(TextResources.getString(TextResources.TYPE_NAME_1))) {
			if (isSecondary) {
				index = 7;
			} else {
				index = 1;
			}
		} else if (name.equals(TextResources.getString(TextResources.TYPE_NAME_2))) {
			index = 2;
		} else if (name.equals(TextResources.getString(TextResources.TYPE_NAME_3))) {
			index = 3;
		} else if (name.equals(TextResources.getString(TextResources.TYPE_NAME_4))) {
			index = 4;
		} else if (name.equals(TextResources.getString(TextResources.TYPE_NAME_5))) {
			index = 5;
		}
		return index;
	}

	/**
	 * Only pattern values 0 and 1 count as special.
	 */
	private boolean isSpecialSlot(int boardType) {
		switch (boardType) {
		case 0:
		case 1:
			return true;
		}
		return false;
	}

	/**
	 * Reads rowMask bits 0..5 as side*3 + column; columns 0 and 1 are counted here and column 2 by
	 * countThirdSlots.
	 */
	public final int countNonThirdSlots() {
		int total = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0) && bit % 3 != 2) {
				++total;
			}
		}
		return total;
	}

	public final int countThirdSlots() {
		int total = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0) && bit % 3 == 2) {
				++total;
			}
		}
		return total;
	}

	/**
	 * The array is sized by countNonThirdSlots and walked in the same order, so the idx-th name
	 * matches getNonThirdSlot(idx).
	 */
	public final String[] getNonThirdNames() {
		String[] result = new String[countNonThirdSlots()];
		int i = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0)) {
				int column = bit % 3;
				int side = bit / 3;
				if (column != 2) {
					result[i++] = formatSlot(side, column);
				}
			}
		}
		return result;
	}

	/**
	 * Returns slot index side*6 + column*2 for the idx-th matching bit, so bit 4 (side 1, column
	 * 1) gives 8. An out-of-range idx also returns 0, the same value as a real match on bit 0.
	 */
	public final int getNonThirdSlot(int idx) {
		int i = -1;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0)) {
				int column = bit % 3;
				int side = bit / 3;
				if (column != 2 && ++i == idx) {
					return side * 6 + column * 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Tests bit idx*2 of typeFlags; isSecondaryFlag tests the odd bit next to it.
	 */
	public final boolean isPrimaryFlag(int idx) {
		return (this.typeFlags & 1 << idx * 2) > 0;
	}

	public final boolean isSecondaryFlag(int idx) {
		return (this.typeFlags & 1 << idx * 2 + 1) > 0;
	}

	/**
	 * Column 2 maps to offset 4 within its side's range, so side 0 gives 4 and side 1 gives 10;
	 * when nothing matches, this also returns 0.
	 */
	public final int getThirdSlot(int idx) {
		int i = -1;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0)) {
				int column = bit % 3;
				int side = bit / 3;
				if (column == 2 && ++i == idx) {
					return side * 3 * 2 + 4;
				}
			}
		}
		return 0;
	}

	public final String[] getThirdNames() {
		String[] result = new String[countThirdSlots()];
		int i = 0;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.rowMask & 1 << bit) >> bit > 0)) {
				int column = bit % 3;
				int side = bit / 3;
				if (column == 2) {
					result[i++] = formatSlot(side, column);
				}
			}
		}
		return result;
	}

	/**
	 * Counts only rows 0..3; after reset this gives 1.
	 */
	public final int countBoosts() {
		int total = 0;
		for (int bit = 0; bit < 4; ++bit) {
			if (((this.boostMask & 1 << bit) >> bit > 0)) {
				++total;
			}
		}
		return total;
	}

	/**
	 * Bits are visited in ascending order, and startBit holds the last row counted, so each row
	 * with any open slot counts once: filledMask bits 1 and 7 give 2.
	 */
	public final int countFilledRows() {
		int total = 0;
		int startBit = -1;
		for (int bit = 0; bit < 24; ++bit) {
			if ((this.filledMask & 1 << bit) >> bit > 0
					&& (bit / 6 > startBit)) {
				++total;
				startBit = bit / 6;
			}
		}
		return total;
	}

	/**
	 * Returns the slot of the index-th open column in the given row, or -1 when the row has fewer
	 * open slots.
	 */
	public final int getFilledSlot(int row, int index) {
		int i = -1;
		int base = row * 6;
		for (int bit = 0; bit < 6; ++bit) {
			if (((this.filledMask & 1 << base + bit) >> base + bit > 0)
					&& ++i == index) {
				return row * 6 + bit;
			}
		}
		return -1;
	}

	/**
	 * The argument is unused; each of the four entries is drawn independently from
	 * TextResources.randomValues, so duplicates can occur.
	 */
	public final int[] randomizeSlots(int ignored) {
		int[] result = new int[4];
		for (int i = 0; i < result.length; ++i) {
			result[i] = TextResources.randomValues[Math
					.abs(TextResources.random.nextInt())
					% TextResources.randomValues.length];
		}
		return result;
	}

	public final String getHintText(int idx) {
		return TextResources.getString(TextResources.HINT + idx);
	}

	public final String getTypeName(int pos) {
		return TextResources.getString(TextResources.TYPE_NAME + pos);
	}

	public final String getTypeLabel(int idx) {
		return TextResources.getString(TextResources.TYPE_LABEL + idx);
	}

	public final boolean isFull() {
		if (this.filledMask == 16777215) {
			return true;
		}
		return false;
	}

	/**
	 * Consumes slot from filledMask and opens follow-on slots. In currentRow, a placement opens
	 * the next column, column 3 also opens column 0 of the next row, and column 5 advances
	 * currentRow. In any other row, a placement opens at most its next column, up to column 2.
	 * Example from reset: placing slot 0 clears bit 0 and opens slot 1, giving filledMask 2.
	 */
	public final void placeTile(int slot, boolean active) {
		// overflowed describes only the latest call, so it is cleared even when nothing is placed.
		overflowed = false;
		if (active == false) {
			return;
		}
		// A full mask, as after fillDefaults or an overflow, makes placement do nothing.
		if (this.filledMask != 16777215) {
			int row;
			int col = (slot % 6) + 1;
			row = slot / 6;
			filledMask &= ~(1 << slot);
			// Finishing a row marks the following row in boostMask, whether or not the finished
			// row is currentRow.
			if (isLastInRow(slot) && (row + 1) < 4) {
				boostMask |= (1 << (row + 1));
			}
			if (row == currentRow) {
				// Column 3 of the current row opens column 0 of the next row, so placing slot 3
				// opens slot 6 as well as slot 4.
				if ((slot % 6) == 3 && (row + 1) < 4) {
					filledMask |= (1 << ((row + 1) * 6));
					lastCol = 0;
				}
				if (col < 6) {
					filledMask |= (1 << (row * 6 + col));
				} else if (row < 3) {
					currentRow += 1;
					if (filledMask == 0) {
						filledMask |= (1 << (currentRow * 6 + lastCol + 1));
					}
				} else {
					// Finishing column 5 of row 3 sets every bit, which ends placement for this
					// board.
					overflowed = true;
					filledMask = 0xFFFFFF;
				}
			} else {
				// Placements outside currentRow record their column and extend only to columns 1
				// and 2.
				lastCol = (slot % 6);
				if (col < 3) {
					filledMask |= (1 << (row * 6 + col));
				}
			}
			// Every open slot, not only newly opened ones, is folded into the unlock masks; bits
			// already set stay set, so the masks only grow.
			for (int i = 0; i < 24; ++i) {
				if ((((filledMask & (1 << i)) >> i > 0))) {
					int rankCode = getPattern(i);
					int typeCode = getRank(i);
					int colorCode = (slotTypes[i] / 2);
					int rowCode = getSide(i);
					if ((((ownedMask & (1 << rankCode)) >> rankCode == 0))) {
						ownedMask |= (1 << rankCode);
					}
					if ((((typeFlags & (1 << typeCode)) >> typeCode == 0))) {
						typeFlags |= (1 << typeCode);
					}
					if ((((typeSeen & (1 << rowCode)) >> rowCode == 0))) {
						typeSeen |= (1 << rowCode);
					}
					if ((((rowMask & (1 << colorCode)) >> colorCode == 0))) {
						rowMask |= (1 << colorCode);
					}
				}
			}
		}
	}

	// Returns the filled mask that placeTile would produce, without changing state.
	private int simulatePlacement(int slotIdx) {
		int result = filledMask;
		int col, rowIdx = 0, lastC = lastCol;
		rowIdx = slotIdx / 6;
		int col2 = ((col = slotIdx % 6) + 1);
		result &= ~(1 << slotIdx);
		// Must mirror placeTile's filledMask rules; it leaves boostMask, currentRow, lastCol and
		// overflowed alone, so a rule changed in one method needs the same change in the other.
		if (rowIdx == currentRow) {
			if (col == 3 && (rowIdx + 1) < 4) {
				result |= 1 << ((rowIdx + 1) * 6);
				lastC = 0;
			}
			if (col2 < 6) {
				result |= 1 << (rowIdx * 6 + col2);
			} else if (rowIdx < 3) {
				int nextRow = currentRow;
				++nextRow;
				// nextRow only feeds the slot index, so currentRow itself is untouched.
				if (result == 0) {
					result |= 1 << (nextRow * 6 + lastC + 1);
				}
			} else {
				result = 0xFFFFFF;
			}
		} else if (col2 < 3) {
			result |= 1 << (rowIdx * 6 + col2);
		}
		return result;
	}

	/**
	 * True when a slot open after the simulated placement has a pattern not yet in ownedMask.
	 */
	public final boolean hasNewSlot(int slot) {
		int simulated = simulatePlacement(slot);
		for (int i = 0; i < 24; ++i) {
			if (((simulated & 1 << i) >> i > 0)) {
				int pattern = getPattern(i);
				if (((this.ownedMask & 1 << pattern) >> pattern == 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first such pattern in slot order, or -2 when nothing new would appear.
	 */
	public final int getNewSlot(int slot) {
		int simulated = simulatePlacement(slot);
		for (int i = 0; i < 24; ++i) {
			if (((simulated & 1 << i) >> i > 0)) {
				int pattern = getPattern(i);
				if (((this.ownedMask & 1 << pattern) >> pattern == 0)) {
					return pattern;
				}
			}
		}
		return -2;
	}

	/**
	 * Same preview as hasNewSlot, but compares slot ranks against typeFlags.
	 */
	public final boolean hasNewType(int slot) {
		int simulated = simulatePlacement(slot);
		for (int i = 0; i < 24; ++i) {
			if (((simulated & 1 << i) >> i > 0)) {
				int rank = getRank(i);
				if (((this.typeFlags & 1 << rank) >> rank == 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first unseen rank in slot order, or -2.
	 */
	public final int getNewType(int slot) {
		int simulated = simulatePlacement(slot);
		for (int i = 0; i < 24; ++i) {
			if (((simulated & 1 << i) >> i > 0)) {
				int rank = getRank(i);
				if (((this.typeFlags & 1 << rank) >> rank == 0)) {
					return rank;
				}
			}
		}
		return -2;
	}

	/**
	 * The side comes from whether the label starts with type label 0, and the column from the
	 * label's last character only: a side-1 label ending in 2 gives 6 + 2 = 8, matching
	 * getNonThirdSlot. A non-digit last character makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public final int parseSlot(String label) {
		int side = 0;
		if (label.startsWith(TextResources.getString(TextResources.TYPE_LABEL))) {
			side = 0;
		} else {
			side = 1;
		}
		return side * 3 * 2 + (Integer.parseInt(label.substring(label.length() - 1)) - 1) * 2;
	}

	/**
	 * Splits the rank from getNewType into rank/6, rank%6/2 and rank%6%2: rank 9 gives 1, 1 and 1,
	 * shown as label 1 with 2 and 2.
	 */
	public final String describeSlot(int slot) {
		int type = this.getNewType(slot);
		return formatSlotDetail(type / 6, type % 6 / 2, type % 6 % 2);
	}

	/**
	 * Mirrors the column-3 condition in placeTile, so it tells whether placing slot would also
	 * open column 0 of the next row.
	 */
	public final boolean isBonusSlot(int slot) {
		int row = slot / 6;
		int col = slot % 6;
		if (row == this.currentRow && col == 3 && (row + 1) < 4) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the row such a placement would open, or -2.
	 */
	public final int getBonusRow(int slot) {
		int row = slot / 6;
		int col = slot % 6;
		if (row == this.currentRow && col == 3 && (row + 1) < 4) {
			return row + 1;
		}
		return -2;
	}

	/**
	 * True when slot finishes a row whose successor has no boostMask bit yet, meaning that placing
	 * it would newly set one.
	 */
	public final boolean isReadyRow(int slot) {
		int row = slot / 6;
		if (this.isLastInRow(slot) && (row + 1) < 4
				&& ((this.boostMask & 1 << row + 1) >> row + 1 == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Ignores boostMask, so it also reports rows already boosted; returns -2 otherwise.
	 */
	public final int getNextRowIndex(int slot) {
		int row = slot / 6;
		if (this.isLastInRow(slot) && (row + 1) < 4) {
			return row + 1;
		}
		return -2;
	}

	public final String getCategoryName(int idx) {
		return TextResources.getString(TextResources.CATEGORY_NAME + idx);
	}

	/**
	 * Marks every slot open and every unlock bit set, with currentRow 3; because filledMask is
	 * then full, placeTile stops changing the board.
	 */
	public final void fillDefaults() {
		this.typeSeen = 3;
		this.typeFlags = 16777215;
		this.ownedMask = 16777215;
		this.boostMask = 15;
		this.rowMask = 16777215;
		this.filledMask = 16777215;
		this.currentRow = 3;
		this.lastCol = 0;
	}

	/**
	 * Record layout: 4 levels, 4 limits, 12 flags, the packed long, 13 ints from typeSeen through
	 * earned, then completed. load reads the same order, so both methods must change together.
	 */
	public final void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < this.levels.length; ++i) {
			out.writeInt(this.levels[i]);
		}
		for (int i = 0; i < this.limits.length; ++i) {
			out.writeInt(this.limits[i]);
		}
		for (int i = 0; i < this.flags.length; ++i) {
			out.writeInt(this.flags[i]);
		}
		out.writeLong(this.packedChoices);
		out.writeInt(this.typeSeen);
		// typeSeen fills two int positions in the record; load reads both and keeps the second.
		out.writeInt(this.typeSeen);
		out.writeInt(this.typeFlags);
		out.writeInt(this.ownedMask);
		out.writeInt(this.filledMask);
		out.writeInt(this.currentRow);
		out.writeInt(this.boostMask);
		out.writeInt(this.rowMask);
		out.writeInt(this.selectedCar);
		out.writeInt(this.budget);
		out.writeInt(this.plays);
		out.writeInt(this.steps);
		out.writeInt(this.earned);
		out.writeBoolean(this.completed);
	}

	/**
	 * lastCol, enabledMask and overflowed are not in the record, so they keep their in-memory
	 * values across a load.
	 */
	public final void load(DataInputStream in) throws IOException {
		for (int i = 0; i < this.levels.length; ++i) {
			this.levels[i] = in.readInt();
		}
		for (int i = 0; i < this.limits.length; ++i) {
			this.limits[i] = in.readInt();
		}
		for (int i = 0; i < this.flags.length; ++i) {
			this.flags[i] = in.readInt();
		}
		this.packedChoices = in.readLong();
		this.typeSeen = in.readInt();
		this.typeSeen = in.readInt();
		this.typeFlags = in.readInt();
		this.ownedMask = in.readInt();
		this.filledMask = in.readInt();
		this.currentRow = in.readInt();
		this.boostMask = in.readInt();
		this.rowMask = in.readInt();
		this.selectedCar = in.readInt();
		this.budget = in.readInt();
		this.plays = in.readInt();
		this.steps = in.readInt();
		this.earned = in.readInt();
		this.completed = in.readBoolean();
	}

	/**
	 * True only for 1, 3, 6 and 8.
	 */
	public final boolean isTargetKind(int kind) {
		if ((kind != 1 && kind != 3 && kind != 6 && kind != 8)) {
			return false;
		}
		return true;
	}

	public final boolean isLastSlot(int slot) {
		if (slot == 23) {
			return true;
		}
		return false;
	}

}
