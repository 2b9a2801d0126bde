// Stand-in for Minecraft's FoodStats, written from this project's call sites; not the host's code.
package net.minecraft.util;

public class FoodStats {
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public int func_75116_a() {
        return foodLevel;
    }

    public void func_75122_a(int food, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(20, foodLevel + food));
        saturation = Math.max(0.0F, Math.min(foodLevel, saturation + food * saturationModifier * 2.0F));
    }

    public void func_75114_a(int level) {
        foodLevel = level;
    }
}
