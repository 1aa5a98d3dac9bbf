/*
 * Plain data holders, one static nested class per kind of database row. None has logic: each
 * constructor only copies its arguments into public fields, with no validation or derived values.
 * Boxed Integer and Float fields can hold null, while primitive fields default to 0 when a
 * no-argument constructor is used. All constructors except DeletedProducts' are package-private,
 * so only code in this package can create instances.
 */
package org.brivozo.caltr_lite.util;

/**
 * This class needed for storing data from db temporary
 */
public class ImportExportModels {
    //Products table is located in separate model file

    static class Exercises_Catalog {
        /**
         * Catalog entry for an exercise; is_cardio is an int flag, not a boolean.
         */
        public int id;
        public String name;
        public int is_cardio;
        public float  calories;

        Exercises_Catalog() {}
        Exercises_Catalog(int id, String name, int is_cardio, float calories) {
            this.id = id;
            this.name = name;
            this.is_cardio = is_cardio;
            this.calories = calories;
        }
    }
    /**
     * Adds scheduling and completion fields to a catalog entry. Its full constructor implicitly
     * runs the empty parent constructor and then assigns the inherited fields itself, so it
     * depends on the parent keeping these field names.
     */
    static class Exercises extends Exercises_Catalog {
        public int dayfk;
        public int weekday;
        public String note;
        public int done;

        Exercises() {
            super();
        }
        Exercises(int id, String name, int is_cardio, float calories, int dayfk, int weekday, String note, int done) {
            super.id = id;
            super.name = name;
            super.is_cardio = is_cardio;
            super.calories = calories;
            this.dayfk = dayfk;
            this.weekday = weekday;
            this.note = note;
            this.done = done;
        }
    }
    static class Sets {
        public int id;
        public int number;
        public float weight;
        public int reps;
        /**
         * Foreign key held as a primitive int, so an unset value reads as 0 rather than null.
         */
        public int exercisefk;

        Sets() {}
        Sets(int id, int number, float weight, int reps, int exercisefk) {
            this.id = id;
            this.number = number;
            this.weight = weight;
            this.reps = reps;
            this.exercisefk = exercisefk;
        }
    }

    static class Meal {
        public Integer id;
        public Integer isDeleted;
        public Integer order;
        public String name;

        /**
         * The only constructor takes all four values, any of which may be null.
         */
        Meal(Integer id, Integer isDeleted, Integer order, String name) {
            this.id = id;
            this.isDeleted = isDeleted;
            this.order = order;
            this.name = name;
        }
    }

    /**
     * All totals are primitive floats, so unlike TemplateItem's values they can never be null.
     */
    static class Template {
        public int id;
        public String name;
        public float calories;
        public float protein;
        public float fat;
        public float carbos;
		
		Template() {}
		
		Template(int id, String name, float calories, float protein, float fat, float carbos) {
			this.id = id;
			this.name = name;
			this.calories = calories;
			this.protein = protein;
			this.fat = fat;
			this.carbos = carbos;
		}
	}
	
	static class TemplateItem {
		public Integer id;
		public String product;
		public String product_lower_case;
		public String manufacturer;
		public String manufacturer_lower_case;
		public int templatefk;
		public Float calories;
		public Float protein;
		public Float fat;
		public Float carbos;
		public Float weight;
		public Integer mealfk;
		
		TemplateItem(){}

        /**
         * The parameter order differs from the field order: both product strings and both
         * manufacturer strings come before templatefk, so positional callers must follow the
         * signature, not the field list.
         */
        TemplateItem(Integer id, String product, String product_lower_case, String manufacturer,
        String manufacturer_lower_case, int templatefk, Float calories, Float protein, Float fat, Float carbos,
        Float weight, Integer mealfk) {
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
            this.weight = weight;
            this.mealfk = mealfk;
        }
	}
	
	static class DeletedProducts {
		public Integer id;
		public Integer productfk;
		
	/**
	 * The only public constructor among the nested classes, although the class itself remains
	 * package-private.
	 */
	public DeletedProducts(Integer id, Integer productfk) {
		this.id = id;
		this.productfk = productfk;
	}
}

static class Frequences {
    public Integer id;
    public Integer productfk;
    /**
     * tablefk is a String, unlike every other foreign key field here, which are numeric.
     */
    public String tablefk;
    public Integer freq;

    Frequences(Integer id, Integer productfk, String tablefk, Integer freq) {
        this.id = id;
        this.productfk = productfk;
        this.tablefk = tablefk;
        this.freq = freq;
    }
}

static class Ingridient {
    public Integer id;
    public Integer productfk;
    public String product;
    public String product_lower_case;
    public String manufacturer;
    public String manufacturer_lower_case;
    public Float calories;
    public Float protein;
    public Float fat;
    public Float carbos;
    public Float weight;

    /**
     * productfk is the sixth parameter, after the four name strings, although it is declared as
     * the second field.
     */
    Ingridient(Integer id, String product, String product_lower_case, String manufacturer,
    String manufacturer_lower_case, Integer productfk, Float calories, Float protein, Float fat,
    Float carbos, Float weight) {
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
static class EatenList {
    public Integer id;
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
    public Integer mealfk;

    /**
     * The four name strings come before date and time in the parameters, which is the reverse of
     * the field order.
     */
    EatenList(Integer id, String product, String product_lower_case, String manufacturer,
    String manufacturer_lower_case, String date, String time, Float calories, Float protein,
    Float fat, Float carbos, Float quantity, Integer mealfk) {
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
 * A public class with a package-private constructor, so code outside this package can use
 * instances but cannot create them.
 */
public static class DaysList {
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
     * fat_percent through calf arrive as primitive floats and are autoboxed, so unlike calories,
     * protein, fat, carbos and weight they are never null after construction.
     */
    DaysList(Integer id, String date, Float calories, Float protein, Float fat,
    Float carbos, Float weight, float fat_percent, float waist, float neck, float shoulders,
    float chest, float arm, float forearm, float butt, float hip, float calf, String note,
    int is_hidden)  {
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
 * Holds an id plus measure and product keys, the same three values parseCSV writes for each
 * PRODUCTS_MEASURES row; like DaysList it is public but only constructible within this package.
 */
public static class Products_Measures_Item {
    public int id;
    public int measurefk;
    public int productfk;

Products_Measures_Item(int id, int measurefk, int productfk) {
    this.id = id;
    this.measurefk = measurefk;
    this.productfk = productfk;
}
}
}
