package ru.alrolor.bp;

public class NumHelper {

   /** Работаем с числами. Возвращает true, если можно преобразовать строку в число.
   Заменяем запятые на точки, проверяем на дробное число */
    public static boolean checkIfNumber(String in){

        // Commas become decimal points, and spaces and apostrophes are stripped as digit-group
        // separators. So "1 234,5" and "1'234,5" both pass. The Unicode minus sign becomes '-', as
        // in strToDouble.
        String s1 = in.trim().replace(",", ".");
        s1 = s1.replace(" ", "");
        s1 = s1.replace("'", "");
        s1 = s1.replace("\u2212", "-");

        try{
            Double.parseDouble(s1);
        }
        catch(Exception e) {
            return false;
        }

        return true;
    }

    /** преобразуем строку в число */
    public static double strToDouble(String in){

        // Cleans the input the same way as checkIfNumber. Unparseable input gives 0, so 0 is
        // ambiguous.
        String s1 = in.trim().replace(",", ".");
        s1 = s1.replace(" ", "");
        s1 = s1.replace("'", "");
        s1 = s1.replace("\u2212", "-"); // Заменяем минус!!!!!!!!!!!!

        Double result = 0D;

        try{
            result = Double.parseDouble(s1);
        }catch(Exception e) {}

        return result;
    }

    // преобразование числа, при ошибке возвращается 0
    public static int tryParseInt(String value) {
        try {
            // Null or malformed input gives 0. There is no trimming, so " 5" also gives 0.
            return Integer.parseInt(value,10);
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }

    // округляем до заданного количества цифр после запятой
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        // Rounds half up through a long scale factor. For example, round(2.345, 2) gives 234.5
        // after scaling, which rounds to 235 and returns 2.35. Large values or many places can
        // overflow the long.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
