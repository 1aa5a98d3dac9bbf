/*
 * Plain data holders, one nested class for each kind of record: templates and their items, deleted
 * products, frequencies, product–measure links, ingredients, eaten entries, days, meals, exercise
 * catalog entries, exercises and sets. Fields are public, and the constructors store their
 * arguments unchanged. Boxed Integer and Float fields may hold null, while primitive fields
 * default to 0. Exercises extends Exercises_Catalog and adds per-day fields.
 */
package org.brivozo.caltr.util;

public class ImportExportModels {
    /**
     * The no-argument constructor leaves the numbers at 0 and the name null, so fields can be
     * filled one by one.
     */
    static class Template{
        public int id;
        public String name;
        public float calories;
        public float protein;
        public float fat;
        public float carbos;
        Template(){}

        Template(int id, String name, float calories, float protein, float fat, float carbos) {
            this.id = id;
            this.name = name;
            this.calories = calories;
            this.protein = protein;
            this.fat = fat;
            this.carbos = carbos;
        }
    }
    /**
     * The nutrient, weight and key fields are boxed and may be null; only templatefk is a
     * primitive int.
     */
    static class TemplateItem{
        public Integer id;
        public int templatefk;
        public Float calories;
        public Float protein;
        public Float fat;
        public Float carbos;
        public String product;
        public String product_lower_case;
        public String manufacturer;
        public String manufacturer_lower_case;
        public Float weight;
        public Integer mealfk;
        TemplateItem(){}

        /**
         * Parameter order differs from field order: templatefk comes sixth, and the quantity
         * argument is stored in weight.
         */
        TemplateItem(Integer id, String product,
                     String product_lower_case, String manufacturer,
                     String manufacturer_lower_case, int templatefk,
                     Float calories, Float protein,
                     Float fat, Float carbos, Float quantity, Integer mealfk) {
            this.id = id;
            this.templatefk = templatefk;
            this.calories = calories;
            this.protein = protein;
            this.fat = fat;
            this.carbos = carbos;
            this.product = product;
            this.product_lower_case = product_lower_case;
            this.manufacturer = manufacturer;
            this.manufacturer_lower_case = manufacturer_lower_case;
            this.weight = quantity;
            this.mealfk = mealfk;
        }
    }
    /**
     * The only holder here with a public constructor; both values are boxed and may be null.
     */
    static class DeletedProducts{
        public Integer id;
        public Integer productfk;
        public DeletedProducts(Integer id, Integer productfk) {
            this.id = id;
            this.productfk = productfk;
        }
    }
    /**
     * tablefk is a String, unlike the Integer keys beside it.
     */
    static class Frequences{
        public Integer id;
        public Integer productfk;
        public String tablefk;
        public Integer freq;
        Frequences(Integer id, Integer productfk, String tablefk, Integer freq){
            this.id = id;
            this.productfk = productfk;
            this.tablefk = tablefk;
            this.freq = freq;
        }
    }
    /**
     * The class is public, but its constructor is package-private, so only code in this package
     * can create one; its primitive fields can never be null.
     */
    public static class Products_Measures_Item {
        public int id;
        public int measurefk;
        public int productfk;
        Products_Measures_Item(int id, int measurefk, int productfk){
            this.id = id;
            this.measurefk = measurefk;
            this.productfk = productfk;
        }
    }
    /**
     * Like TemplateItem, but it carries a productfk key instead of a template key and a meal key.
     */
    static class Ingridient{
        public Integer id;
        public Integer productfk;
        public Float calories;
        public Float protein;
        public Float fat;
        public Float carbos;
        public String product;
        public String product_lower_case;
        public String manufacturer;
        public String manufacturer_lower_case;
        public Float weight;

        /**
         * productfk is passed sixth, after the four name strings, although it is declared second.
         */
        Ingridient(Integer id, String product, String product_lower_case,
                   String manufacturer, String manufacturer_lower_case,
                   Integer productfk,
                   Float calories, Float protein, Float fat, Float carbos, Float weight) {
            this.id = id;
            this.productfk = productfk;
            this.calories = calories;
            this.protein = protein;
            this.fat = fat;
            this.carbos = carbos;
            this.product = product;
            this.product_lower_case = product_lower_case;
            this.manufacturer = manufacturer;
            this.manufacturer_lower_case = manufacturer_lower_case;
            this.weight = weight;
        }
    }
    /**
     * date and time are kept as strings, exactly as given; mealfk is the last constructor
     * argument.
     */
    static class EatenList{
        public Integer id;
        public Integer mealfk;
        public String date;
        public String time;
        public Float calories;
        public Float protein;
        public Float fat;
        public Float carbos;
        public String product;
        public String product_lower_case;
        public String manufacturer;
        public String manufacturer_lower_case;
        public Float quantity;

        EatenList(Integer id, String product, String product_lower_case,
                  String manufacturer, String manufacturer_lower_case,
                  String date, String time,
                  Float calories, Float protein, Float fat, Float carbos, Float quantity, Integer mealfk) {
            this.id = id;
            this.date = date;
            this.time = time;
            this.calories = calories;
            this.protein = protein;
            this.fat = fat;
            this.carbos = carbos;
            this.product = product;
            this.product_lower_case = product_lower_case;
            this.manufacturer = manufacturer;
            this.manufacturer_lower_case = manufacturer_lower_case;
            this.quantity = quantity;
            this.mealfk = mealfk;

        }
    }
    /**
     * Holds one day's nutrient totals and body measurements along with a note and a hidden flag.
     */
    public static class DaysList{
        public Integer id;
        public String date;
        public Float calories;
        public Float protein;
        public Float fat;
        public Float carbos;
        public Float weight;
        public Float fat_percent;
        public Float waist;
        public Float neck;
        public Float shoulders;
        public Float chest;
        public Float arm;
        public Float forearm;
        public Float butt;
        public Float hip;
        public Float calf;

        public String note;
        public int is_hidden;
        /**
         * fat_percent through calf arrive as primitive floats and are autoboxed, so those fields
         * are never null, unlike the first six Float values.
         */
        DaysList(Integer id, String date, Float calories, Float protein,
                 Float fat, Float carbos, Float weight, float fat_percent,
                 float waist, float neck, float shoulders, float chest,
                 float arm, float forearm, float butt, float hip, float calf, String note, int is_hidden
        ) {
            this.id = id;
            this.date = date;
            this.calories = calories;
            this.protein = protein;
            this.fat = fat;
            this.carbos = carbos;
            this.weight = weight;
            this.fat_percent = fat_percent;
            this.waist = waist;
            this.neck = neck;
            this.shoulders = shoulders;
            this.chest = chest;
            this.arm = arm;
            this.forearm = forearm;
            this.butt = butt;
            this.hip = hip;
            this.calf = calf;
            this.note = note;
            this.is_hidden = is_hidden;
        }
    }
    /**
     * isDeleted and order are boxed and may be null.
     */
    static class Meal{
        public Integer id;
        public Integer isDeleted;
        public Integer order;
        public String name;
        Meal(Integer id, Integer isDeleted, Integer order, String name) {
            this.id = id;
            this.isDeleted = isDeleted;
            this.order = order;
            this.name = name;
        }
    }
    /**
     * The no-argument constructor is needed because both Exercises constructors call super()
     * implicitly.
     */
    static class Exercises_Catalog{
        public int id;
        public String name;
        public int is_cardio;
        public float calories;
        Exercises_Catalog(){}
        Exercises_Catalog(int id, String name, int is_cardio, float calories) {
            this.id = id;
            this.name = name;
            this.is_cardio = is_cardio;
            this.calories = calories;
        }
    }
    /**
     * Inherits id, name, is_cardio and calories; its full constructor assigns them itself after
     * the implicit no-argument super().
     */
    static class Exercises extends Exercises_Catalog{
        public int dayfk;
        public int weekday;
        public String note;
        public int done;
        Exercises(){}

        Exercises(int id, String name, int is_cardio, float calories, int dayfk, int weekday, String note, int done) {
            this.id = id;
            this.name = name;
            this.is_cardio = is_cardio;
            this.calories = calories;
            this.dayfk = dayfk;
            this.weekday = weekday;
            this.note = note;
            this.done = done;
        }
    }
    /**
     * All fields are primitive, so an unset value reads as 0 rather than null.
     */
    static class Sets{
        public int id;
        public int number;
        public float weight;
        public int reps;
        public int exercisefk;

        Sets(){}

        Sets(int id, int number, float weight, int reps, int exercisefk) {
            this.id = id;
            this.number = number;
            this.weight = weight;
            this.reps = reps;
            this.exercisefk = exercisefk;
        }
    }
}
