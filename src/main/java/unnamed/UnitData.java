package unnamed;

public final class UnitData {
   public String name;
   public int[] baseStats;
   public short[] abilityList;
   public short[] moveList;
   public short[] extraList;

   public UnitData(String name, int[] baseStats, short[] abilityList, short[] moveList, short[] extraList) {
      this.name = name;
      this.baseStats = baseStats;
      this.abilityList = abilityList;
      this.moveList = moveList;
      this.extraList = extraList;
   }
}
